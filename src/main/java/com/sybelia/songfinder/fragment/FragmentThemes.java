/*
 * Lets the user pick a background theme from a two-column grid. fetchThemes downloads a JSON list
 * from a fixed URL on the background executor, parses it into ThemeObjects and posts them to
 * showThemes on the UI thread. Choosing a theme saves its id in PlayerPreferences and makes
 * MainActivity reload its background. The refresh button fetches again. The progress bar's
 * visibility doubles as the in-flight marker, and destroyed drops results that arrive after
 * onDestroy.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.songfinder.MainActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;
import com.sybelia.songfinder.view.DividerDecoration;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.HttpDownloader;
import unnamed.JsonParser;
import unnamed.Logger;
import unnamed.PlayerPreferences;
import unnamed.ThemeAdapter;
import unnamed.ThemeObject;

public class FragmentThemes extends DBFragment implements OnClickListener {
	public static final String TAG = FragmentThemes.class.getSimpleName();
	private MainActivity activity;
	private RecyclerView gridThemes;
	/**
	 * Width given to each theme cell, computed once in initViews for two columns with three
	 * margins.
	 */
	private int itemWidth;
	private Button btnRefresh;
	private CircularProgressBar progressBar;
	private TextView tvNoResult;
	private LinearLayout layoutResult;
	private ThemeAdapter adapter;
	private boolean destroyed;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_themes, container, false);
	}

	@Override
	public void initViews() {
		activity = (MainActivity) getActivity();
		tvNoResult = rootView.findViewById(R.id.tv_no_result);
		tvNoResult.setTypeface(activity.regularFont);
		layoutResult = rootView.findViewById(R.id.layout_result);
		progressBar = rootView.findViewById(R.id.progressBar1);
		btnRefresh = rootView.findViewById(R.id.btn_refresh);
		btnRefresh.setTypeface(activity.regularFont);
		btnRefresh.setOnClickListener(this);
		int spaceDividerHorizontal = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
		// A 1080 px screen with a 24 px margin gives (1080 - 72) / 2 = 504 px per cell.
		itemWidth = (int) ((activity.getScreenWidth() - 3 * spaceDividerHorizontal) / 2.0f);

		gridThemes = rootView.findViewById(R.id.grid_datas);
		setupGrid();
	}

	private void setupGrid() {
		gridThemes.setHasFixedSize(false);
		// The span count of 2 must match the halving used for itemWidth.
		GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
		gridThemes.setLayoutManager(layoutManager);
		DividerDecoration itemDecoration = new DividerDecoration(activity, LinearLayoutManager.VERTICAL,
		                                                  activity.getResources()
		                                                              .getDrawable(R.drawable.alpha_divider_verti));
		gridThemes.addItemDecoration(itemDecoration);
	}

	@Override
	public void loadData() {
		super.loadData();
		// Runs once. Later fetches come only from the refresh button.
		if (activity == null || isDataLoaded()) {
			return;
		}
		setDataLoaded(true);
		fetchThemes(true);

	}

	private void fetchThemes(boolean firstTime) {
		// When offline, the progress bar is hidden and the result layout shows the lost-internet
		// text. Grid visibility is left unchanged.
		if (!AppUtils.isOnline(activity)) {
			setLoading(false);
			layoutResult.setVisibility(View.VISIBLE);
			tvNoResult.setText(R.string.info_lose_internet);
		} else {
			// A visible progress bar means a fetch is running, so refresh clicks are ignored then.
			// The first load skips this check.
			if (progressBar.getVisibility() == View.VISIBLE && !firstTime) {
				return;
			}
			setLoading(true);
			// The text is preset to "no data" so the result layout shows it if the download yields
			// nothing.
			tvNoResult.setText(R.string.title_no_datas);
			layoutResult.setVisibility(View.GONE);
			AppExecutors.getInstance().getBackgroundExecutor()
			             .execute(new Runnable() {
				             @Override
				             public void run() {
					             final String jsonString = HttpDownloader.downloadString("https://data.example/raw/upload/imgs_top..json");
					             // A null or empty list from the parser shows the result layout in
					             // showThemes.
					             final ArrayList<ThemeObject> mList = JsonParser.parseThemes(jsonString);
					             Logger.d(TAG, "=========>mListDatas=" +
					                           (mList != null
							                           ? mList.size()
							                           : 0));
					             activity.runOnUiThread(new Runnable() {
						             @Override
						             public void run() {
							             showThemes(mList);
						             }
					             });

				             }
			             });
		}
	}

	private void showThemes(ArrayList<ThemeObject> mList) {
		// Leaves the views alone when the fragment was destroyed while the download ran.
		if (destroyed) {
			return;
		}
		progressBar.setVisibility(View.GONE);
		if (mList != null && mList.size() > 0) {
			layoutResult.setVisibility(View.GONE);
			gridThemes.setVisibility(View.VISIBLE);
			adapter = new ThemeAdapter(activity, mList, itemWidth);
			gridThemes.setAdapter(adapter);
			adapter.setOnThemeClickListener(new ThemeAdapter.OnThemeClickListener() {

				@Override
				public void onClick(ThemeObject theme) {
					// Saves the chosen id, redraws every cell, then asks the activity to reload
					// its background.
					PlayerPreferences.saveTheme(activity, theme.getId());
					adapter.notifyDataSetChanged();
					activity.loadBackground();
				}
			});
		} else {
			layoutResult.setVisibility(View.VISIBLE);
		}
	}

	public void setLoading(boolean isLoading) {
		// progressBar is null before initViews, so this call does nothing then.
		if (progressBar != null) {
			progressBar.setVisibility(isLoading
					                          ? View.VISIBLE
					                          : View.GONE);
			// The grid is hidden only when a load starts. showThemes shows it again only when the
			// list is non-empty.
			if (isLoading) {
				gridThemes.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_refresh:
				// Passes false, so the in-flight check in fetchThemes applies.
				fetchThemes(false);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
}
