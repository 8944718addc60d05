/*
 * Builds the search home screen: a list of saved keywords with a header holding trending-term
 * chips. loadData reads the trending terms on the background executor, only when online. It also
 * reads the saved keywords, asking the playlist manager to load them if they are not available
 * yet. The results go back to the UI thread for showSearchResults. initViews inflates the header
 * before loadData runs, because showSearchResults attaches it. A keyword click searches with
 * false, and a trending chip searches with true. Deleting a keyword refreshes the list through
 * refreshData.
 */
package com.sybelia.songfinder.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.SearchActivity;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.CircularProgressBar;

import java.util.ArrayList;

import unnamed.AppExecutors;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.Keyword;
import unnamed.KeywordAdapter;
import unnamed.RemoteDataLoader;
import unnamed.TrendingAdapter;

public class FragmentSearchHome extends DBFragment {
	public static final String TAG = FragmentSearchHome.class.getSimpleName();
	private SearchActivity activity;
	private KeywordAdapter keywordAdapter;
	private TrendingAdapter trendingAdapter;
	private TextView tvNoResult;
	private TextView tvHistory;
	private View dividerHistory;
	private RecyclerView recyclerView, chipsRecyclerView;
	private ArrayList<String> trendingItems;
	private CircularProgressBar progressBar;
	/**
	 * Holds the trending chips and the history label. It reaches the screen only through the
	 * keyword adapter, and only when trending terms exist.
	 */
	private View headerView;
	private ArrayList<Keyword> keywords;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_datas, container, false);
	}

	@Override
	public void initViews() {
		activity = (SearchActivity) getActivity();
		recyclerView = rootView.findViewById(R.id.list_datas);
		tvNoResult = rootView.findViewById(R.id.tv_no_result);
		progressBar = rootView.findViewById(R.id.progressBar1);
		activity.setupRecyclerView(recyclerView, null);
		initHeader();

		// Called on every initViews. The loaded flag inside loadData stops it from running twice.
		loadData();
	}

	private void initHeader() {
		// Inflated without a parent, because the keyword adapter places it in the list.
		headerView = LayoutInflater.from(activity)
		                           .inflate(R.layout.item_header_search, null);
		TextView tvTrending = headerView.findViewById(R.id.tv_trending);
		tvTrending.setTypeface(activity.regularFont);
		tvHistory = headerView.findViewById(R.id.tv_history);
		tvHistory.setTypeface(activity.regularFont);
		dividerHistory = headerView.findViewById(R.id.divider_history);
		chipsRecyclerView = headerView.findViewById(R.id.list_chips);
		setupChipsLayout();

	}

	@Override
	public void loadData() {
		// The flag is set before the background work starts, so a repeat call while it runs also
		// returns.
		if (activity == null || isDataLoaded()) {
			return;
		}
		setDataLoaded(true);
		progressBar.setVisibility(View.VISIBLE);
		tvNoResult.setVisibility(View.GONE);
		AppExecutors.getInstance().getBackgroundExecutor()
					 .execute(new Runnable() {

						 @Override
						 public void run() {
							 ArrayList<String> terms = null;
							 // When offline, terms stays null, so no chips adapter is set and the
							 // header is not attached.
							 if (AppUtils.isOnline(activity)) {
								 terms = RemoteDataLoader.getTrendingTerms();
							 }
							 ArrayList<Keyword> mList = activity.playlistManager.getSavedKeywords();
							 // When no keywords are available yet, loadItems(11) is called and the
							 // list is read again. It can still be null, which showSearchResults
							 // handles.
							 if (mList == null) {
								 activity.playlistManager.loadItems(11);
								 mList = activity.playlistManager.getSavedKeywords();
							 }
							 // Final copies are needed because the anonymous Runnable captures
							 // them.
							 final ArrayList<Keyword> keywordList = mList;
							 final ArrayList<String> trendingTerms = terms;
							 activity.runOnUiThread(new Runnable() {

								 @Override
								 public void run() {
									 showSearchResults(keywordList, trendingTerms);
								 }
							 });
						 }
					 });

	}

	public void showSearchResults(ArrayList<Keyword> mListKeywords, ArrayList<String> mListTrendingTerms) {
		progressBar.setVisibility(View.GONE);
		trendingItems = mListTrendingTerms;
		keywords = mListKeywords;
		// True only for a non-null, non-empty list of trending terms. It decides both which
		// KeywordAdapter constructor is used and whether the chips get an adapter.
		boolean haveData = mListTrendingTerms != null && mListTrendingTerms.size() > 0;
		// A null keyword list sets no adapter on the main list, and the header is attached only
		// through that adapter.
		if (mListKeywords != null) {
			if (haveData) {
				keywordAdapter = new KeywordAdapter(activity, mListKeywords, headerView, activity.regularFont);
			} else {
				keywordAdapter = new KeywordAdapter(activity, mListKeywords, activity.regularFont);
			}
			recyclerView.setAdapter(keywordAdapter);
			keywordAdapter.setOnKeywordListener(new KeywordAdapter.OnKeywordListener() {
				@Override
				public void onKeywordClick(Keyword keyword) {
					activity.performSearch(keyword.getKeyword(), false);
				}

				@Override
				public void onKeywordDelete(Keyword keyword) {
					// The delete callback is posted to the UI thread before refreshData touches
					// the adapter and the history views.
					activity.playlistManager.deleteKeyword(keyword, new Callback() {

						@Override
						public void call() {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									refreshData();
								}
							});
						}
					});

				}

			});
		}
		// The message shows only when there are neither trending terms nor saved keywords. For
		// example, 3 saved keywords and 0 trending terms show the 3 keywords alone.
		if (!haveData && (mListKeywords == null || mListKeywords.size() == 0)) {
			tvNoResult.setVisibility(View.VISIBLE);
		} else if (haveData) {
			// The chips adapter lives in the header's RecyclerView, set up in setupChipsLayout
			// during initHeader.
			trendingAdapter = new TrendingAdapter(activity, mListTrendingTerms, activity.regularFont);
			chipsRecyclerView.setAdapter(trendingAdapter);
			trendingAdapter.setOnTrendingListener(new TrendingAdapter.OnTrendingListener() {
				@Override
				public void onTrendingClick(String item) {
					// Trending searches pass true, while keyword searches above pass false.
					activity.performSearch(item, true);
				}

			});
		}
		updateHistoryVisibility();
	}

	/**
	 * tvHistory is null until initHeader runs. The history label and its divider show only when
	 * the keywords held here are non-empty.
	 */
	private void updateHistoryVisibility() {
		if (tvHistory != null) {
			boolean show = keywords != null && keywords.size() > 0;
			tvHistory.setVisibility(show
					                        ? View.VISIBLE
					                        : View.GONE);
			dividerHistory.setVisibility(show
					                             ? View.VISIBLE
					                             : View.GONE);
		}
	}

	private void setupChipsLayout() {
		// Chips sit top-aligned and left-aligned, with at most 6 per row. Rows fill the view
		// width, and the last row is included in that rule.
		ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(activity)
		                                                              .setChildGravity(Gravity.TOP)
		                                                              .setScrollingEnabled(true)
		                                                              .setMaxViewsInRow(6)
		                                                              .setGravityResolver(new IChildGravityResolver() {
			                                                              @Override
			                                                              public int getItemGravity(int position) {
				                                                              return Gravity.LEFT;
			                                                              }
		                                                              })
		                                                              .setOrientation(1)
		                                                              .setRowStrategy(ChipsLayoutManager.STRATEGY_FILL_VIEW)
		                                                              .withLastRow(true)
		                                                              .build();
		chipsRecyclerView.setLayoutManager(chipsLayoutManager);
		// The same pixel spacing is used between chips horizontally and vertically.
		int spacing = activity.getResources()
		                      .getDimensionPixelOffset(R.dimen.dialog_margin);
		SpacingItemDecoration itemDecoration = new SpacingItemDecoration(spacing, spacing);
		chipsRecyclerView.addItemDecoration(itemDecoration);
	}

	@Override
	public void refreshData() {
		// Redraws the keyword rows and then checks the history label again against the keywords
		// list held in this fragment.
		if (keywordAdapter != null) {
			keywordAdapter.notifyDataSetChanged();
		}
		updateHistoryVisibility();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the trending list is cleared here. The keyword list is left as it is.
		if (trendingItems != null) {
			trendingItems.clear();
			trendingItems = null;
		}
	}

}
