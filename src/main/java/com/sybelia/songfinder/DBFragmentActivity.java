/*
 * Base activity that gives screens shared plumbing: Roboto typefaces, a blurred background whose
 * dominant colour becomes paletteColor, banner and interstitial ads, confirm and playlist dialogs,
 * a list of fragments used as a stack, search-view wiring and queue and playback commands.
 * Commands go out as intents to VideoFloatService through sendServiceAction, and player events
 * come back as broadcasts on one package-prefixed action that PlayerReceiver routes to hooks such
 * as onMediaEvent, onRefreshRequested and filterFragments. The hooks onExit, onRefreshRequested,
 * onMediaEvent, onPlaybackPrepared and onQueueUpdated are empty here and do nothing unless
 * overridden. onCreate must run before the other methods because it sets the fonts, musicPlayer,
 * playlistManager and analytics they read, and the fragment helpers need initFragments first. The
 * notifyOnPause flag decides whether leaving the screen tells the service the screen went off.
 */
package com.sybelia.songfinder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.songfinder.abtractclass.fragment.DBFragment;
import com.sybelia.songfinder.view.DividerItemDecoration;
import com.sybelia.songfinder.youtubeplayer.playerservice.VideoFloatService;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;
import java.util.Locale;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import jp.wasabeef.glide.transformations.BlurTransformation;

import unnamed.AppExecutors;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.ApiConfig;
import unnamed.BackgroundTarget;
import unnamed.Callback;
import unnamed.FileHelper;
import unnamed.IntentUtils;
import unnamed.Logger;
import unnamed.MusicLibrary;
import unnamed.PaletteCallback;
import unnamed.PaletteHelper;
import unnamed.Playlist;
import unnamed.PlayerPreferences;
import unnamed.ScreenUtils;
import unnamed.StatusListener;
import unnamed.StringUtils;

public class DBFragmentActivity extends AppCompatActivity {
    public static final String TAG = DBFragmentActivity.class.getSimpleName();
    /**
     * Fragments in the order they were shown; the last element is treated as the current one by
     * getCurrentFragmentTag and popFragment. It stays null until initFragments runs, and
     * addFragment and popFragment lock on the list itself.
     */
    public ArrayList<Fragment> fragments;
    public Typeface regularFont;
    public Typeface lightFont;
    public Typeface boldFont;
    public Typeface italicFont;
    /**
     * Both singletons are fetched in onCreate; musicPlayer is initialised with this activity
     * there, so anything that reads them before onCreate sees null.
     */
    public MusicLibrary playlistManager;
    public AppSettings musicPlayer;
    public FirebaseAnalytics analytics;
    /**
     * Built over Glide's shared bitmap pool and applied to every background load in
     * loadBackground.
     */
    public BlurTransformation blurTransformation;
    /**
     * Gates the UI side of player broadcasts and the refresh after creating a playlist; it starts
     * false, and while false the favourite, playlist, error and hide-ads reactions are skipped.
     */
    public boolean isVisible;
    /**
     * hasLoaded and paused together make onResume reload the background on the first resume and
     * again after each pause.
     */
    private boolean hasLoaded;
    private boolean paused;
    /**
     * RGB of the swatch picked from the last loaded background; it stays 0 until a palette arrives
     * and keeps its old value when the palette is empty.
     */
    public int paletteColor;
    /**
     * Filled from ScreenUtils in onCreate only when it returns exactly two values; otherwise both
     * remain 0.
     */
    private int screenWidth, screenHeight;
    /**
     * When false the back key opens the exit dialog; when true handleBackExit applies the
     * press-twice rule using backPressCount and lastBackPressTime.
     */
    private boolean exitOnBack;
    private int backPressCount;
    private long lastBackPressTime;
    /**
     * Built once in setupProgressDialog; the code here sets it up but does not show it.
     */
    private Dialog progressDialog;
    private BackgroundTarget backgroundTarget;
    /**
     * Tag reported once as a GoToScreen event by sendInitialScreenEvent; goToScreenSent keeps that
     * to a single event per activity instance.
     */
    public String firstFragmentTag;
    private boolean goToScreenSent;
    /**
     * Latest interstitial from showFacebookInterstitial; only this one is destroyed in onDestroy.
     */
    private com.facebook.ads.InterstitialAd facebookAd;
    /**
     * Null until setupSearchView runs; closeSearch and onBackPressed check for null before using
     * it.
     */
    public SearchView searchView;
    /**
     * Created and registered lazily by registerPlayerReceiver and unregistered in onDestroy.
     */
    private PlayerReceiver playerReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RGBA_8888 gives the window full colour depth for the blurred background bitmap.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Keeps the soft keyboard hidden when the screen opens, even if a text field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        italicFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");
        // Must follow the font loads: setupProgressDialog applies lightFont to the dialog's
        // message view, and a null typeface would leave the default font.
        setupProgressDialog();
        // The ads SDK is initialised here, before showBannerAd or showAdMobInterstitial can build
        // a request.
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        setTranslucentStatusBar(true);
        playlistManager = MusicLibrary.getInstance();
        musicPlayer = AppSettings.getInstance();
        // musicPlayer must be initialised before loadBackground, the ad helpers or the queue
        // methods read it.
        musicPlayer.init(this);
        analytics = FirebaseAnalytics.getInstance(this);
        blurTransformation = new BlurTransformation(this, Glide.get(this).getBitmapPool());
        int[] sizes = ScreenUtils.getScreenSize(this);
        // Guards against a null or wrongly sized result, in which case the screen size getters
        // return 0.
        if (sizes != null && sizes.length == 2) {
            screenWidth = sizes[0];
            screenHeight = sizes[1];
        }
    }

    /**
     * Binds a Glide bitmap target to the layout_bg view, blurs the saved background image (or the
     * default drawable) into it, and on success passes the bitmap to PaletteHelper so
     * setPaletteColor records its swatch. Screens without layout_bg skip this, and any exception
     * is printed and swallowed, so the old background stays.
     */
    public void loadBackground() {
        try {
            RelativeLayout layout = findViewById(R.id.layout_bg);
            if (layout != null) {
                backgroundTarget = new BackgroundTarget(this, layout) {
                    @Override
                    protected void onBitmapLoaded(Bitmap bitmap) {
                        // The parent target applies the bitmap to the layout first; the palette is
                        // only worked out afterwards.
                        super.onBitmapLoaded(bitmap);
                        // A null bitmap skips palette generation, so paletteColor keeps its
                        // previous value.
                        if (bitmap != null) {
                            PaletteHelper.generate(bitmap, new PaletteCallback() {
                                @Override
                                public void onPaletteReady(Palette.Swatch swatch) {
                                    // The swatch colour is stored as paletteColor. An empty palette
                                    // keeps the previous value.
                                    setPaletteColor(swatch.getRgb());
                                }

                                @Override
                                public void onPaletteEmpty() {

                                }
                            });
                        }
                    }
                };
                // A null or empty saved URL loads the bundled default; a URL that fails to load
                // falls back to the same default through error().
                String backgroundUrl = PlayerPreferences.getBackgroundUrl(this);
                if (!StringUtils.isEmpty(backgroundUrl)) {
                    Glide.with(this).load(Uri.parse(backgroundUrl)).asBitmap().transform(blurTransformation).error(R.drawable.bg_default).into(backgroundTarget);
                } else {
                    Glide.with(this).load(Integer.valueOf(R.drawable.bg_default)).asBitmap().transform(blurTransformation).into(backgroundTarget);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setPaletteColor(int paletteColor) {
        this.paletteColor = paletteColor;
    }

    /**
     * Does nothing once the user has rated. Otherwise it sets the rating library's thresholds (no
     * install-day wait, three launches, a one-day reminder, a later button but no never button),
     * records this launch with monitor(), and shows the dialog only when those thresholds are met.
     */
    public void showRateDialog() {
        if (!PlayerPreferences.isRated(this)) {
            AppRate.with(this)
                    .setInstallDays(0).setLaunchTimes(3).setRemindInterval(1).setShowLaterButton(true).setShowNeverButton(false).setDebug(false).setOnClickButtonListener(new OnClickButtonListener() {
                @Override
                public void onClickButton(int which) {
                    // Only the positive button marks the app as rated and opens this package's
                    // store page; other buttons leave isRated false, so the dialog can come back.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        PlayerPreferences.setRated(DBFragmentActivity.this, true);
                        String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
                        IntentUtils.openUrl(DBFragmentActivity.this, url);
                    }
                }
            }).monitor();
            AppRate.showRateDialogIfMeetsConditions(DBFragmentActivity.this);
        }
    }

    /**
     * Reset to true on every resume; onUserLeaveHint, minimizeToThumbnail and the GO_TO_DETAIL
     * broadcast clear it, so that the next pause does not send ACTION_SCREEN_OFF.
     */
    public boolean notifyOnPause = true;

    protected void onPause() {
        super.onPause();
        paused = true;
        // With the flag set, a plain pause tells VideoFloatService the screen is off.
        if (notifyOnPause) {
            sendServiceAction(".action.ACTION_SCREEN_OFF");
        }
    }

    protected void onResume() {
        super.onResume();
        // Runs on each resume, but the event is logged only once, after firstFragmentTag has been
        // set.
        sendInitialScreenEvent();
        notifyOnPause = true;
        // On the first resume hasLoaded is false, so the background loads; after onPause sets
        // paused, the next resume loads it again. Between two resumes with no pause, nothing
        // reloads.
        if (paused || !hasLoaded) {
            paused = false;
            hasLoaded = true;
            loadBackground();
        }
    }

    //=================ADS===========================

    private RelativeLayout adContainer;

    /**
     * Looks up the ads container on each call, adds a fresh banner view and requests an ad. The
     * container stays hidden until onAdLoaded calls updateBannerVisibility, which shows it. When
     * ads were removed, the device is offline or the layout has no container, the container is
     * hidden (if it exists) and no request is made.
     */
    public void showBannerAd() {
        adContainer = findViewById(R.id.layout_ads);
        boolean showAd = !AppSettings.getInstance().isAdsRemoved();
        if (showAd && AppUtils.isOnline(this) && adContainer != null) {
            AdView mAdView = new AdView(this);
            mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            mAdView.setAdSize(AdSize.SMART_BANNER);
            adContainer.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
            mAdView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Logger.i(TAG, "===========>Add loaded");
                    // updateBannerVisibility calls showBannerAd again only when the container is
                    // empty; it now holds this banner, so the two methods do not loop.
                    updateBannerVisibility();
                }
            });
            mAdView.loadAd(adRequest);
            // Hides the container while the request is pending, so an empty banner slot is not
            // shown.
            hideBannerAd();
        } else {
            hideBannerAd();
        }
    }

    /**
     * Loads a Facebook interstitial and shows it as soon as it loads. The callback runs when the
     * user dismisses it, when loading fails, or right away when the device is offline. A null
     * callback is allowed.
     */
    public void showFacebookInterstitial(final Callback mCallback) {
        if (AppUtils.isOnline(this)) {
            facebookAd = new com.facebook.ads.InterstitialAd(this,
                    "YOUR_FACEBOOK_PLACEMENT_ID");
            facebookAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                    if (mCallback != null)
                        mCallback.call();
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    Logger.d(TAG, "=========>FB intertestial error=" + error.getErrorMessage());
                    if (mCallback != null)
                        mCallback.call();
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    Logger.d(TAG, "=========>FB onAdLoaded");
                    try {
                        if (facebookAd != null) {
                            // The ad reference is read from the field, which a later call to this
                            // method replaces with a newer ad.
                            facebookAd.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {

                }
            });
            facebookAd.loadAd();
        } else {
            if (mCallback != null)
                mCallback.call();
        }
    }

    /**
     * Picks the network from the stored ad counter's parity. For example, a counter of 4 gives
     * AdMob and 5 gives Facebook. The counter is only read here.
     */
    public void showRandomAd(final Callback callback) {
        int counter = PlayerPreferences.getAdCounter(this);
        if (counter % 2 == 0) {
            showAdMobInterstitial(callback);
        } else {
            showFacebookInterstitial(callback);
        }
    }

    /**
     * Loads an AdMob interstitial and shows it once loaded. The callback runs after the ad is
     * closed or fails to load, or at once when the device is offline or ads have been removed. A
     * null callback is allowed.
     */
    public void showAdMobInterstitial(final Callback mCallback) {
        if (AppUtils.isOnline(this) && !AppSettings.getInstance().isAdsRemoved()) {
            final InterstitialAd interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (interstitialAd != null) {
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (mCallback != null)
                        mCallback.call();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (mCallback != null)
                        mCallback.call();
                }
            });
        } else {
            if (mCallback != null)
                mCallback.call();
        }
    }

    /**
     * Does nothing until showBannerAd has looked up the container. If ads are still active it
     * shows the container and requests a banner when none is inside yet; if ads were removed it
     * hides the container.
     */
    public void updateBannerVisibility() {
        if (adContainer != null) {
            if (!musicPlayer.isAdsRemoved()) {
                adContainer.setVisibility(View.VISIBLE);
                if (adContainer.getChildCount() == 0) {
                    showBannerAd();
                }
            } else {
                hideBannerAd();
            }
        }
    }

    public void hideBannerAd() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only DBFragment entries react; other fragment types and a null or empty list are ignored.
     */
    public void hideNativeAds(ArrayList<Fragment> fragments) {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).hideNativeAds();
                }
            }
        }
    }

    /**
     * Counterpart of hideNativeAds: each DBFragment in the list is asked to show its native ads
     * with this activity.
     */
    public void showNativeAds(ArrayList<Fragment> fragments) {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).showNativeAds(this);
                }
            }
        }
    }

    /**
     * Each receiver is unregistered only if it was registered, because Android throws when asked
     * to unregister an unknown receiver.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (facebookAd != null) {
            facebookAd.destroy();
        }
    }

    /**
     * The back key is always consumed here: without exitOnBack it opens the exit confirmation,
     * with it the press-twice rule applies. Every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDownHandled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!exitOnBack) {
                    showExitConfirm();
                } else {
                    handleBackExit();
                }
                isKeyDownHandled = true;
                break;
        }
        if (!isKeyDownHandled)
            isKeyDownHandled = super.onKeyDown(keyCode, event);
        return isKeyDownHandled;
    }

    public void setExitOnBack(boolean exitOnBack) {
        this.exitOnBack = exitOnBack;
    }

    /**
     * A second press within 2000 ms of the first exits. For example, presses at 0 ms and 1500 ms
     * exit on the second. Presses at 0 ms and 3000 ms reset the count, and the later press becomes
     * a new first press with its own toast.
     */
    private void handleBackExit() {
        if (backPressCount >= 1) {
            long checkTime = System.currentTimeMillis() - lastBackPressTime;
            if (checkTime <= 2000) {
                // onExit runs before finish so that overrides can act while the activity still
                // exists.
                onExit();
                finish();
                return;
            } else {
                backPressCount = 0;
            }
        }
        lastBackPressTime = System.currentTimeMillis();
        showToastFromRes(R.string.info_press_again_to_exit);
        backPressCount++;
    }

    /**
     * Builds a dark-themed dialog and returns it unshown. An idIcon of -1 means no icon. boldFont
     * and lightFont are passed as the builder's two typefaces. Each button calls its callback
     * after the builder's own handling, and either callback may be null.
     */
    public MaterialDialog createConfirmDialog(int idIcon, int idTitle, int idBtnOk, int idBtnCancel, String message, final Callback positiveCallback, final Callback negativeCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(idTitle);
        if (idIcon != -1) {
            builder.iconRes(idIcon);
        }
        builder.content(message);
        builder.backgroundColor(getResources().getColor(R.color.black_text))
                .titleColor(getResources().getColor(R.color.white))
                .contentColor(getResources().getColor(R.color.white_secondary_text))
                .positiveColor(getResources().getColor(R.color.colorAccent))
                .negativeColor(getResources().getColor(R.color.white_secondary_text))
                .negativeText(idBtnCancel).positiveText(idBtnOk).cancelable(true);
        builder.typeface(boldFont, lightFont);
        builder.callback(new MaterialDialog.ButtonCallback() {
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                if (positiveCallback != null) {
                    positiveCallback.call();
                }
            }

            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                if (negativeCallback != null) {
                    negativeCallback.call();
                }
            }
        });
        return builder.build();
    }

    /**
     * Confirm dialog with no icon whose negative button only closes it.
     */
    public void showConfirmDialog(int titleId, String message, int idBtnOk, int idBtnCancel, final Callback positiveCallback) {
        MaterialDialog dialog = createConfirmDialog(-1, titleId, idBtnOk, idBtnCancel, message, positiveCallback, null);
        dialog.show();
    }

    /**
     * Same as showConfirmDialog, but the negative button also calls negativeCallback.
     */
    public void showConfirmDialogWithCancel(int titleId, String message, int idBtnOk, int idBtnCancel, final Callback positiveCallback, final Callback negativeCallback) {
        MaterialDialog dialog = createConfirmDialog(-1, titleId, idBtnOk, idBtnCancel, message, positiveCallback, negativeCallback);
        dialog.show();
    }

    /**
     * The app icon is shown here; yes calls onExit and then finish, and the empty no callback
     * leaves the activity open.
     */
    public void showExitConfirm() {
        MaterialDialog dialog = createConfirmDialog(R.drawable.ic_launcher,
                R.string.title_confirm, R.string.title_yes, R.string.title_no, getString(R.string.info_close_app), new Callback() {
                    @Override
                    public void call() {
                        onExit();
                        finish();
                    }
                }, new Callback() {
                    @Override
                    public void call() {

                    }
                });
        dialog.show();
    }

    /**
     * The progress dialog cannot be cancelled by touching outside. The key listener returns true
     * for the back key, which consumes it so back cannot close the dialog, and lets other keys
     * through.
     */
    private void setupProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.item_progress_bar);
        ((TextView) progressDialog.findViewById(R.id.tv_message)).setTypeface(lightFont);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return i == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * 0 when onCreate could not read the screen size.
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void showToastFromRes(int resId) {
        String message = getString(resId);
        showToast(message);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void onExit() {

    }

    /**
     * Replaces any existing list, so fragments added earlier are no longer tracked, though the
     * fragment manager still holds them.
     */
    public void initFragments() {
        fragments = new ArrayList<Fragment>();
    }

    /**
     * Silently drops the fragment when it is null or when initFragments has not run yet.
     */
    public void addFragment(Fragment fragment) {
        if (fragment != null && fragments != null) {
            synchronized (fragments) {
                fragments.add(fragment);
            }
        }
    }

    /**
     * Removes the last tracked fragment and returns true only when it was a DBFragment, after
     * calling its onPopped. For example, with [A, B] where only A is a DBFragment, the first call
     * removes B and returns false, and the second removes A, notifies it and returns true. The
     * fragment manager is not touched here.
     */
    public boolean popFragment(Callback callback) {
        if (fragments != null && fragments.size() > 0) {
            int position = fragments.size();
            if (position > 0) {
                synchronized (fragments) {
                    Fragment fragment = fragments.remove(position - 1);
                    if (fragment != null && fragment instanceof DBFragment) {
                        ((DBFragment) fragment).onPopped(this);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hides by tag only; the id argument 0 means no fragment is hidden by id.
     */
    public void showFragmentHidingTag(String fragmentTag, int containerId, String className, String hideFragmentTag, Bundle bundle) {
        showFragmentWithTags(fragmentTag, containerId, className, 0, hideFragmentTag, bundle);
    }

    /**
     * Hides by id only; the null tag means no fragment is hidden by tag.
     */
    public void showFragmentHidingId(String fragmentTag, int containerId, String className, int hideFragmentId, Bundle bundle) {
        showFragmentWithTags(fragmentTag, containerId, className, hideFragmentId, null, bundle);
    }

    /**
     * Creates the fragment from its class name, tracks it in the list, adds it to the container
     * and hides the fragment named by id and/or tag, all in one transaction. A non-empty tag that
     * already exists in the manager makes the call do nothing, while an empty tag always adds a
     * new fragment. commit() throws if the activity state has already been saved.
     */
    public void showFragmentWithTags(String fragmentTag, int containerId, String className, int hideFragmentId, String hideFragmentTag, Bundle bundle) {
        if (StringUtils.isEmpty(fragmentTag) || getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The hidden fragment's id and tag reach the new fragment through id_fragment and
            // name_fragment only when a bundle is supplied; with a null bundle the new fragment
            // gets no such reference.
            if (bundle != null) {
                if (hideFragmentId != 0) {
                    bundle.putInt("id_fragment", hideFragmentId);
                }
                if (!StringUtils.isEmpty(hideFragmentTag)) {
                    bundle.putString("name_fragment", hideFragmentTag);
                }
            }
            Fragment fragment = Fragment.instantiate(this, className, bundle);
            // Tracked before commit, so it already counts as current for getCurrentFragmentTag
            // while the transaction is pending.
            addFragment(fragment);
            ft.add(containerId, fragment, fragmentTag);
            if (hideFragmentId != 0) {
                Fragment f = getSupportFragmentManager().findFragmentById(hideFragmentId);
                if (f != null) {
                    ft.hide(f);
                }
            }
            if (!StringUtils.isEmpty(hideFragmentTag)) {
                Fragment f = getSupportFragmentManager().findFragmentByTag(hideFragmentTag);
                if (f != null) {
                    ft.hide(f);
                }
            }
            ft.commit();
        }
    }

    /**
     * Returns the tag of the most recently tracked fragment, or null when the list is empty or
     * that last entry is not a DBFragment.
     */
    public String getCurrentFragmentTag() {
        if (fragments != null && fragments.size() > 0) {
            Fragment fragment = fragments.get(fragments.size() - 1);
            if (fragment instanceof DBFragment) {
                return fragment.getTag();
            }
        }
        return null;
    }

    /**
     * Shows the create-playlist entry first, then each writable playlist. existedPlaylist maps a
     * dialog row, minus one, to the index in playlists. For example, [Favs (read-only), Rock,
     * Jazz] gives rows [Create, Rock, Jazz] and existedPlaylist [1, 2]. Row 2 then maps to
     * existedPlaylist.get(1) = 2, which is Jazz. Row 0, or having no playlists at all, opens the
     * name dialog instead.
     */
    public void showAddToPlaylistDialog(final YTItemObject song, Callback onSongAdded) {
        String[] items = null;
        final ArrayList<Integer> existedPlaylist = new ArrayList<Integer>();
        final ArrayList<Playlist> playlists = playlistManager.getPlaylists();

        if (playlists != null && playlists.size() > 0) {
            ArrayList<String> list = new ArrayList<String>();
            // Only the first entry of the array is used, so row 0 is the create option whenever
            // playlists exist.
            list.add(getResources().getStringArray(R.array.list_create_playlist)[0]);
            for (Playlist playlist : playlists) {
                if (!playlist.isReadOnly()) {
                    list.add(playlist.getName());
                    existedPlaylist.add(playlists.indexOf(playlist));
                }
            }
            items = new String[list.size()];
            list.toArray(items);
        } else {
            // With no playlists the whole array becomes the item list, and any row goes to the
            // create path because the which > 0 branch needs playlists.
            items = getResources().getStringArray(R.array.list_create_playlist);
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.backgroundColor(getResources().getColor(R.color.black_text));
        builder.title(R.string.title_select_playlist).titleColor(getResources().getColor(R.color.white));
        builder.items(items).itemsColor(getResources().getColor(R.color.white_text))
                .positiveColor(getResources().getColor(R.color.colorAccent)).positiveText(R.string.title_cancel)
                .cancelable(true);
        builder.typeface(boldFont, regularFont);
        // The positive button is labelled cancel and adds nothing to the builder's default
        // handling.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
            }
        });
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, final int which, CharSequence text) {
                try {
                    if (playlists != null && playlists.size() > 0 && which > 0) {
                        // The first callback reports that the song is already in the playlist and
                        // the second reports success and then runs onSongAdded. Both toasts are
                        // posted to the UI thread, so the callbacks can arrive on another thread.
                        playlistManager.addTrackToPlaylist(song, playlists.get(existedPlaylist.get(which - 1)), new Callback() {
                            @Override
                            public void call() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastFromRes(R.string.info_song_already_playlist);
                                    }
                                });
                            }
                        }, new Callback() {
                            @Override
                            public void call() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(String.format(getString(R.string.format_add_song_to_playlist), song.getTitle(), playlists.get(existedPlaylist.get(which - 1)).getName()));
                                    }
                                });
                                if (onSongAdded != null)
                                    onSongAdded.call();
                            }
                        });
                    } else {
                        // After the new playlist is saved it is taken as the last entry of
                        // getPlaylists(), and the song is added to it. This callback runs only
                        // when savePlaylist accepts the name.
                        showPlaylistNameDialog(false, null, new Callback() {
                            @Override
                            public void call() {
                                ArrayList<Playlist> playlists = playlistManager.getPlaylists();
                                // This toast is shown before addTrackToPlaylist reports its
                                // result.
                                showToast(String.format(getString(R.string.format_add_song_to_playlist), song.getTitle(), playlists.get(playlists.size() - 1).getName()));
                                playlistManager.addTrackToPlaylist(song, playlists.get(playlists.size() - 1), new Callback() {
                                    @Override
                                    public void call() {
                                        showToastFromRes(R.string.info_song_already_playlist);
                                    }
                                }, onSongAdded);
                                // A visible screen refreshes directly; otherwise the change is
                                // broadcast as ACTION_PLAYLIST for registered receivers.
                                if (isVisible) {
                                    onRefreshRequested(9);
                                } else {
                                    sendPlayerBroadcast(".action.ACTION_PLAYLIST");
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        builder.build().show();
    }

    public void onRefreshRequested(int requestCode) {

    }

    /**
     * Asks each tracked DBFragment to reload its data; other types are skipped.
     */
    public void reloadFragments() {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).refreshData();
                }
            }
        }
    }

    /**
     * In edit mode the field starts with the playlist's name and the button reads save, so
     * playlist must be non-null when isEdit is true. The title stays the create title in both
     * modes. The name can be submitted with the positive button, which hides the keyboard first,
     * or with the keyboard's Done action.
     */
    public void showPlaylistNameDialog(final boolean isEdit, final Playlist playlist, final Callback callback) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_edit_text, null);
        final EditText editText = layout.findViewById(R.id.ed_name);
        editText.setTextColor(getResources().getColor(R.color.white));
        editText.setHighlightColor(getResources().getColor(R.color.white_secondary_text));
        editText.setHint(R.string.title_playlist_name);
        if (isEdit) {
            editText.setText(playlist.getName());
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.backgroundColor(getResources().getColor(R.color.black_text));
        builder.title(R.string.title_create_playlist).titleColor(getResources().getColor(R.color.white))
                .contentColor(getResources().getColor(R.color.white_secondary_text));
        builder.customView(layout, false);
        builder.positiveColor(getResources().getColor(R.color.colorAccent)).positiveText(isEdit ? R.string.title_save : R.string.title_create)
                .negativeText(R.string.title_cancel).negativeColor(getResources().getColor(R.color.white_secondary_text))
                .cancelable(true);
        builder.typeface(boldFont, regularFont);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                AppUtils.hideKeyboard(DBFragmentActivity.this, editText);
                String playlistName = editText.getText().toString();
                savePlaylist(isEdit, playlist, playlistName, callback);
            }
        });
        final MaterialDialog dialog = builder.build();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String playlistName = editText.getText().toString();
                    savePlaylist(isEdit, playlist, playlistName, callback);
                    result = true;
                    // Done also dismisses the dialog, even when savePlaylist rejects the name, so
                    // the user has to open it again.
                    dialog.dismiss();
                }
                return result;
            }
        });
        // Opens the keyboard with the dialog so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Rejects an empty name and any name playlistManager already has, each with a toast. Otherwise
     * it creates a playlist whose id is the current time in milliseconds and whose track and id
     * lists start empty, or renames the given one. The callback runs only on success.
     */
    private void savePlaylist(boolean isEdit, Playlist playlist, String playlistName, final Callback callback) {
        if (StringUtils.isEmpty(playlistName)) {
            showToastFromRes(R.string.info_playlistname_error);
        } else if (playlistManager.hasPlaylist(playlistName)) {
            showToastFromRes(R.string.info_playlist_name_existed);
        } else {
            if (!isEdit) {
                // Empty lists are set explicitly so the new playlist starts with no tracks and no
                // track ids.
                Playlist newPlaylist = new Playlist(System.currentTimeMillis(), playlistName);
                newPlaylist.setTracks(new ArrayList<YTItemObject>());
                newPlaylist.setTrackIds(new ArrayList<String>());
                playlistManager.addPlaylist(newPlaylist);
            } else {
                playlistManager.renamePlaylist(playlist, playlistName);
            }
            if (callback != null) {
                callback.call();
            }
        }
    }

    /**
     * Shares the song title and its YouTube watch link, built from the song id, as plain text
     * through the system chooser.
     */
    public void shareSong(YTItemObject song) {
        String url = String.format("http://www.youtube.com/watch?v=%1$s", song.getId());
        if (!StringUtils.isEmpty(url)) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, song.getTitle() + "\n" + url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share Via"));
        }
    }

    /**
     * The suffix is prefixed with the package name, so ".action.PLAY" becomes
     * "<package>.action.PLAY". The intent is delivered through startService.
     */
    public void sendServiceAction(String action) {
        Intent intent = new Intent(this, VideoFloatService.class);
        intent.setAction(getPackageName() + action);
        startService(intent);
    }

    public void onMediaEvent(String itemId, String action, int type) {
    }

    /**
     * Registers once; later calls while the receiver exists do nothing. It listens only for the
     * package's ACTION_BROADCAST_PLAYER action.
     */
    public void registerPlayerReceiver() {
        if (playerReceiver == null) {
            playerReceiver = new PlayerReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            registerReceiver(playerReceiver, intentFilter);
        }
    }

    /**
     * The outer action is the shared broadcast action and the real event travels in the "action"
     * extra with the package prefix, which is the form PlayerReceiver compares against.
     */
    public void sendPlayerBroadcast(String action) {
        Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        intent.putExtra("action", getPackageName() + action);
        sendBroadcast(intent);
    }

    /**
     * Sends an ACTION_FAVORITE event with the parser type and the song id under the extras
     * PlayerReceiver reads.
     */
    public void sendFavoriteBroadcast(String songId, int parserType) {
        Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        intent.putExtra("action", getPackageName() + ".action.ACTION_FAVORITE");
        intent.putExtra("type", parserType);
        intent.putExtra("KEY_SONG_ID", songId);
        sendBroadcast(intent);
    }

    /**
     * Unpacks the event from the "action" extra and routes it. Favourite events update the
     * fragments and playlist events ask for a refresh, both only while visible. GO_TO_DETAIL stops
     * the next pause from notifying the service. Everything else, including a favourite or
     * playlist event that arrives while not visible, can show the error toast, hide the banner or
     * refresh it on STOP, and then reaches onMediaEvent.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception during routing is printed and dropped, so one bad broadcast does not
            // crash the activity.
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    if (!StringUtils.isEmpty(action)) {
                        String packageName = getPackageName();
                        if (action.equals(packageName + ".action.ACTION_BROADCAST_PLAYER")) {
                            String playerAction = intent.getStringExtra("action");
                            // -1 when the sender put no type extra.
                            int parserType = intent.getIntExtra("type", -1);
                            String id = intent.getStringExtra("KEY_SONG_ID");
                            if (playerAction.equals(packageName + ".action.ACTION_FAVORITE") && isVisible) {
                                // isFavorite is true only when the type extra equals 7. The
                                // service is not notified again from here.
                                filterFragments(id, parserType == 7, false);
                            } else if (playerAction.equals(packageName + ".action.ACTION_PLAYLIST") && isVisible) {
                                onRefreshRequested(9);
                            } else if (playerAction.equals(packageName + ".action.ACTION_GO_TO_DETAIL")) {
                                notifyOnPause = false;
                            } else {
                                if (playerAction.equals(packageName + ".action.ERROR") && isVisible) {
                                    showToastFromRes(R.string.info_youtube_error);
                                }
                                if (playerAction.equals(packageName + ".action.ACTION_HIDE_ADS") && isVisible) {
                                    hideBannerAd();
                                } else if (playerAction.equals(packageName + ".action.STOP")) {
                                    updateBannerVisibility();
                                }
                                // Reached for each event not handled above, so ERROR, STOP and
                                // HIDE_ADS also reach onMediaEvent after their own handling.
                                onMediaEvent(id, playerAction, parserType);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same menu without a playlist, so it offers add to playlist instead of removal.
     */
    public void showSongMenu(View view, final YTItemObject song) {
        showSongMenuForPlaylist(view, song, null);
    }

    /**
     * The queue lookups run on the network executor, and the sheet is then built on the UI thread.
     * Add to queue (1) is offered only if the song is not queued, and play next (2) only if it is
     * not the current song. Add to playlist (3) appears when no playlist is given and removal (4)
     * when one is, and share (5) is always offered. These ids are the ones the switch handles.
     */
    public void showSongMenuForPlaylist(View view, final YTItemObject song, final Playlist playlist) {
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final boolean canAddToQueue = musicPlayer.findInQueue(song.getId()) == null;
                final boolean isCurrent = musicPlayer.isCurrentSong(song.getId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BottomSheet.Builder bottomSheet = new BottomSheet.Builder(DBFragmentActivity.this, R.style.BottomSheet_StyleDialog);
                        bottomSheet.title(R.string.title_menu);
                        if (canAddToQueue) {
                            bottomSheet.sheet(1, R.drawable.ic_add_to_queue_white_24dp, R.string.title_add_to_queue);
                        }
                        if (!isCurrent) {
                            bottomSheet.sheet(2, R.drawable.ic_queue_play_next_white_24dp, R.string.title_play_next);
                        }
                        if (playlist == null) {
                            bottomSheet.sheet(3, R.drawable.ic_playlist_add_white_24dp, R.string.title_add_to_playlist);
                        } else {
                            bottomSheet.sheet(4, R.drawable.ic_remove_from_queue_white_24dp, R.string.title_delete_to_playlist);
                        }
                        bottomSheet.sheet(5, R.drawable.ic_share_white_24dp, R.string.title_share);
                        bottomSheet.listener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1:
                                        addSongToQueue(song);
                                        break;
                                    case 2:
                                        playSongNext(song);
                                        break;
                                    case 3:
                                        showAddToPlaylistDialog(song, new Callback() {
                                            @Override
                                            public void call() {
                                                onRefreshRequested(9);
                                            }
                                        });
                                        break;
                                    case 4: {
                                        // Removal runs asynchronously, and the refresh is posted
                                        // back to the UI thread when it completes.
                                        playlistManager.removeTrackFromPlaylistAsync(song, playlist, new Callback() {
                                            @Override
                                            public void call() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        onRefreshRequested(9);
                                                    }
                                                });
                                            }
                                        });

                                        break;
                                    }
                                    case 5:
                                        shareSong(song);
                                        break;
                                }
                                // Every tap counts as handled, including ids the switch does not
                                // list.
                                return true;
                            }
                        });
                        bottomSheet.build().show();
                    }
                });
            }
        });
    }

    public interface ConnectionListener {
        public void onConnectionChanged(boolean isConnected);
    }

    /**
     * Ignores the intent's extras and checks connectivity again with AppUtils.isOnline before
     * telling the listener.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connectionListener != null) {
                boolean result = AppUtils.isOnline(DBFragmentActivity.this);
                connectionListener.onConnectionChanged(result);
            }
        }
    }


    private ConnectivityReceiver connectivityReceiver;
    private ConnectionListener connectionListener;

    /**
     * Only the first call registers the receiver and stores its listener; later calls, even with a
     * different listener, are ignored until onDestroy unregisters it.
     */
    public void registerConnectionListener(ConnectionListener listener) {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
            connectionListener = listener;
        }
    }

    /**
     * Walks the TabLayout's first child (the tab strip), each tab view inside it, and each
     * TextView in a tab, then sets the typeface. Any view that is not a ViewGroup where one is
     * expected causes a cast exception, which is printed and stops the walk.
     */
    public void applyTabFont(TabLayout tabs, Typeface font) {
        try {
            ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof AppCompatTextView || tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(font);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setActionBarTitle(String title) {
        // Each action bar helper here does nothing when no action bar is installed, for example
        // before setupToolbar on a layout that has my_toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setActionBarTitleRes(final int id) {
        setActionBarTitle(getResources().getString(id));
    }

    /**
     * Installs my_toolbar as the support action bar only when the layout contains it.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public void setActionBarElevation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Uses the card_elevation dimension in whole pixels, so the bar matches the elevation
            // of cards.
            actionBar.setElevation(getResources().getDimensionPixelOffset(R.dimen.card_elevation));
        }
    }

    public void clearActionBarElevation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }
    }

    public void setActionBarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(color);
            actionBar.setBackgroundDrawable(colorDrawable);
        }
    }

    //===========================SEARCH====================================

    public void setupSearchView(Menu menu, int menuId, final StatusListener listener) {
        // The menu item's action view must be a support SearchView, or this cast throws. listener
        // may be null. Submitting closes the search first and then passes along the query, which
        // was captured before the field was cleared.
        MenuItem item = menu.findItem(menuId);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                closeSearch();
                if (listener != null) {
                    listener.onQuerySubmit(query);
                }
                // Returning true marks the event as handled, so SearchView takes no default action
                // of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (listener != null) {
                    listener.onQueryChange(newText);
                }
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearchOpen();
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (listener != null) {
                    listener.onSearchClose();
                }
                // Returning false lets SearchView carry out its default collapse after the
                // listener is notified.
                return false;
            }
        });
        searchView.setQueryHint(getString(R.string.title_search_music));
        searchView.setSubmitButtonEnabled(true);
    }

    /**
     * Only acts while the search view is expanded. It clears the query without submitting it,
     * collapses the view and hides the keyboard.
     */
    public void closeSearch() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            AppUtils.hideKeyboard(this, searchView);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses an open search; only later presses reach the default back
        // handling.
        if (searchView != null && !searchView.isIconified()) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    ///===========================Analytic=============================

    public void sendInitialScreenEvent() {
        // Called on each resume, so a tag set after the first resume is still logged at a later
        // one, and only once.
        if (!StringUtils.isEmpty(firstFragmentTag) && !goToScreenSent) {
            goToScreenSent = true;
            logSelectContent("GoToScreen", firstFragmentTag);
        }
    }

    /**
     * itemId is sent as both the item id and the item name of a SELECT_CONTENT event.
     */
    public void logSelectContent(String contentType, String itemId) {
        Bundle  bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemId);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Every DBFragment receives the new favourite state. needNotifyService is read by the overrides.
     */
    public void filterFragments(String id, boolean isFavorite, boolean needNotifyService) {
        // An exception from one fragment is printed and stops the loop, so the fragments after it
        // keep their old state.
        try {
            if (fragments != null && fragments.size() > 0) {
                for (Fragment f : fragments) {
                    if (f instanceof DBFragment) {
                        ((DBFragment) f).updateFavorite(id, isFavorite);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the default locale's country. It may be an empty string when the locale has no country,
     * and "US" is returned only if the lookup throws.
     */
    public String getCountryCode() {
        String countryCode = "US";
        try {
            countryCode = Locale.getDefault().getCountry();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return countryCode;
    }
    //==========================End analytics==============================

    public void onPlaybackPrepared() {
    }

    /**
     * Does nothing when songs is null or empty, or when the chosen song is already current (ids
     * compared ignoring case). Otherwise it may show an ad without waiting for it, hides the
     * banner and calls onPlaybackPrepared. A disk-executor task then sets the queue and current
     * song and sends PLAY. Offline, only a toast appears.
     */
    public void playSongs(final YTItemObject song, final ArrayList<YTItemObject> songs) {
        if (!AppUtils.isOnline(this)) {
            showToastFromRes(R.string.info_lose_internet);
        } else {
            logSelectContent("GoToScreen", "PlayerScreen");
            if (songs != null) {
                try {
                    if (songs.size() > 0) {
                        YTItemObject currentSong = musicPlayer.getCurrentSong();
                        if (currentSong == null || !currentSong.getId().equalsIgnoreCase(song.getId())) {
                            ApiConfig config = playlistManager.getConfig();
                            if (config != null && config.isEnabled()) {
                                // The null callback means playback does not wait for the ad to
                                // close.
                                showRandomAd(null);
                            }
                            hideBannerAd();
                            onPlaybackPrepared();
                            AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The clone keeps the caller's list intact while native-ad
                                    // entries are stripped from the copy.
                                    ArrayList<YTItemObject> queue = (ArrayList<YTItemObject>) songs.clone();
                                    playlistManager.removeNativeAds(queue);
                                    musicPlayer.setQueue(queue);
                                    musicPlayer.setCurrentSong(song);
                                    sendServiceAction(".action.PLAY");
                                    // This hook runs on the executor thread, not the UI thread.
                                    onQueueUpdated();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Exceptions in the synchronous part send STOP to the service; exceptions
                    // inside the executor task are not caught here.
                    sendServiceAction(".action.STOP");
                }
            }
        }
    }

    /**
     * Acts only when ads have been removed: the given list loses its native-ad entries in place on
     * the disk executor, then every DBFragment reloads on the UI thread. Otherwise nothing
     * happens.
     */
    public void updateQueue(final ArrayList<? extends Object> items) {
        boolean isAddRemove = AppSettings.getInstance().isAdsRemoved();
        if (isAddRemove) {
            AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    playlistManager.removeNativeAds(items);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadFragments();
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs on the network executor. Whether the queue was empty is read before the song is added,
     * so the first song added to an empty queue starts playing. If the song is already queued,
     * addToQueue returns false and a toast names it instead.
     */
    public void addSongToQueue(final YTItemObject song) {
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<YTItemObject> queueList = musicPlayer.getQueue();
                boolean isEmpty = queueList == null || queueList.size() == 0;
                playlistManager.addItem(10, song, new Callback() {
                    @Override
                    public void call() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onRefreshRequested(9);
                            }
                        });
                    }
                });
                boolean isAdded = musicPlayer.addToQueue(song);
                if (isAdded) {
                    startPlayback(song, isEmpty);
                    onQueueUpdated();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Html.fromHtml turns HTML entities in the title into plain text
                            // before it goes into the toast.
                            showToast(String.format(getString(R.string.format_add_song_to_current_play), Html.fromHtml(song.getTitle())));
                        }
                    });
                }
            }
        });
    }

    /**
     * Like addSongToQueue, but it inserts the song after the current one. onQueueUpdated runs even
     * when nothing was inserted, and no toast is shown.
     */
    public void playSongNext(final YTItemObject song) {
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<YTItemObject> queueList = musicPlayer.getQueue();
                boolean isEmpty = queueList == null || queueList.size() == 0;
                playlistManager.addItem(10, song, new Callback() {
                    @Override
                    public void call() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onRefreshRequested(9);
                            }
                        });
                    }
                });
                boolean isAdded = musicPlayer.insertNext(song);
                if (isAdded) {
                    startPlayback(song, isEmpty);
                }
                onQueueUpdated();
            }
        });
    }

    public void onQueueUpdated() {

    }

    /**
     * Does nothing when the flag is false. The hide-banner and onPlaybackPrepared steps are posted
     * to the UI thread because the callers run on executors.
     */
    public void startPlayback(YTItemObject song, boolean startPlayback) {
        if (startPlayback) {
            musicPlayer.setCurrentSong(song);
            sendServiceAction(".action.PLAY");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBannerAd();
                    onPlaybackPrepared();
                }
            });
        }
    }

    public void setTranslucentStatusBar(boolean on) {
        // The flag is only touched on KitKat or newer, as reported by FileHelper.
        if (FileHelper.isKitKatOrNewer()) {
            if (on) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * The divider is optional. Fixed size assumes the items do not change the list's own size, and
     * the list is laid out vertically.
     */
    public void setupRecyclerView(RecyclerView recyclerView, Drawable divider) {
        if (divider != null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, divider));
        }
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Android calls this before onPause when the user leaves, for example with Home, so that
        // pause does not send ACTION_SCREEN_OFF; onResume sets the flag again.
        notifyOnPause = false;
    }

    public void minimizeToThumbnail() {
        // The flag is cleared before finish so that the pause which follows does not send
        // ACTION_SCREEN_OFF after ACTION_THUMB.
        notifyOnPause = false;
        sendServiceAction(".action.ACTION_THUMB");
        finish();
    }

    /**
     * Sends the new thumbnail position and the save_mode flag to VideoFloatService as posX, posY
     * and save_mode extras.
     */
    public void updateThumbPosition(float posX, float posY, boolean saveMode) {
        Intent intent = new Intent(this, VideoFloatService.class);
        intent.setAction(getPackageName() + ".action.ACTION_UPDATE_THUMB_POS");
        intent.putExtra("posX", posX);
        intent.putExtra("posY", posY);
        intent.putExtra("save_mode", saveMode);
        startService(intent);
    }

}
