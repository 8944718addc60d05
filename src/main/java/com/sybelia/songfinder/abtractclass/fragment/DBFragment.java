/*
 * Gives every page a shared lifecycle. onCreateView stores the subclass's inflated layout in
 * rootView, onViewCreated then calls initViews, and subclasses call loadData from there. loadData
 * does nothing here; subclasses override it and guard it with the dataLoaded flag, so visibility
 * changes, reconnections and refresh can all call it freely. Pages that an activity stacks over
 * one another remove themselves in onPopped, which also reveals the page named in their arguments.
 */
package com.sybelia.songfinder.abtractclass.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybelia.songfinder.DBFragmentActivity;

import java.util.ArrayList;

/**
 * Base of every page: inflates its layout into rootView, then initViews binds it. Pages load
 * their data on start when they are the default page, and otherwise when they are first shown.
 */
public abstract class DBFragment extends Fragment {
    /**
     * Set in onCreateView from onInflateLayout; subclasses find their views through it in
     * initViews.
     */
    public View rootView;
    public ArrayList<Fragment> listFragments;
    public ArrayList<?> listObjects;
    /**
     * Subclasses set it when a load starts; refresh clears it so that the next loadData runs
     * again.
     */
    private boolean dataLoaded;
    private boolean defaultPage;

    public abstract View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = onInflateLayout(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager can report visibility before the view exists; without this check, a subclass
        // loadData could run before initViews had bound its views.
        if (rootView != null) {
            onVisibilityChanged(isVisibleToUser);
        }
    }

    public void loadData() {
    }

    public boolean isAutoLoad() {
        return defaultPage;
    }

    public void setDefaultPage(boolean defaultPage) {
        this.defaultPage = defaultPage;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    /**
     * A page shown to the user loads its data if it has not yet.
     */
    public void onVisibilityChanged(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            loadData();
        }
    }

    /**
     * A false value is ignored. A page whose earlier load stopped offline retries here, provided
     * its loadData left dataLoaded false.
     */
    public void onNetworkChanged(boolean isConnected) {
        if (isConnected) {
            loadData();
        }
    }

    public void refresh() {
        // Clearing the flag first is what lets the subclass's guarded loadData run again instead
        // of returning at once.
        setDataLoaded(false);
        loadData();
    }

    /**
     * A song's favourite flag changed somewhere in the app.
     */
    public void updateFavorite(String id, boolean isFavorite) {
    }

    /**
     * Redraws the rows already shown.
     */
    public void refreshData() {
    }

    public void hideNativeAds() {
    }

    public void showNativeAds(Context context) {
    }

    /**
     * The default false means this page does not take the Back press for itself.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Popped from the activity's page stack: removes itself and shows again the page it hid.
     */
    public void onPopped(DBFragmentActivity activity) {
        // The removal and the reveal happen in one transaction, so the hidden page reappears in
        // the same commit that removes this one.
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this);
        Bundle args = getArguments();
        Fragment hidden = null;
        // A nonzero "id_fragment" finds the hidden page by container id; otherwise the tag in
        // "name_fragment" is used. Bundle.getInt returns 0 for a missing key, so zero means unset.
        // With neither key, or with no match, only the removal happens.
        if (args != null && args.getInt("id_fragment") != 0) {
            hidden = manager.findFragmentById(args.getInt("id_fragment"));
        } else if (args != null && args.getString("name_fragment") != null) {
            hidden = manager.findFragmentByTag(args.getString("name_fragment"));
        }
        if (hidden != null) {
            transaction.show(hidden);
        }
        // commit is asynchronous, so this page is still attached when the method returns.
        transaction.commit();
    }

    public void createListFragments() {
        listFragments = new ArrayList<>();
    }

    public void setListObjects(ArrayList<?> listObjects) {
        this.listObjects = listObjects;
    }
}
