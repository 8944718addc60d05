/*
 * Embeds a web-page YouTube player in a floating window view and drives it from the shared queue
 * and settings singletons. onInit loads fonts and a themed context, then initView inflates the
 * layout, loads the player page and registers init and state listeners. Once the player reports it
 * is initialized, the current song is loaded, and later state changes drive the one-second
 * progress loop, the play icon, player broadcasts and notification updates through
 * VideoFloatService. A control overlay is inflated lazily by showControls and removed by
 * hideControls, and its visibility depends on the show mode, with a five-second auto-hide on a
 * second handler. Playlist and warning dialogs are given system window types before they are
 * shown.
 */
package com.sybelia.songfinder.youtubeplayer.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sybelia.songfinder.MainActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.view.MaterialDesignIconView;
import com.sybelia.songfinder.view.SliderView;
import com.sybelia.songfinder.youtubeplayer.playerservice.VideoFloatService;
import com.ypyproductions.youtubeapi.view.DBWindowFloatView;
import com.ypyproductions.youtubeapi.view.DBYoutubeView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.MusicLibrary;
import unnamed.Playlist;
import unnamed.PlaybackSettings;
import unnamed.PlayerPreferences;
import unnamed.StringUtils;
import unnamed.TimeUtils;

/**
 * Floating player view whose controls, back handling and playlist dialogs all route through the
 * one onClick listener and the playerManager singleton.
 */
public class WindowPlayerView extends DBWindowFloatView implements
		View.OnClickListener {
	public static final String TAG = WindowPlayerView.class.getSimpleName();

	/**
	 * Playlist store used by the add-to-playlist and create-playlist dialogs; taken from
	 * MusicLibrary.getInstance in onInit.
	 */
	public MusicLibrary playlistManager;

	/**
	 * Supplies the current, next and previous track, the queue, the show mode and the
	 * control-hidden flag, and is handed youtubeView in initView.
	 */
	private AppSettings playerManager;

	private DBYoutubeView youtubeView;

	/**
	 * The two control layouts are only set once createControlView has run, so
	 * onConfigurationChanged touches them only when controlView is non-null.
	 */
	private RelativeLayout playerContainer, portraitControlLayout,
			landControlLayout;

	private TextView currentTimeText, durationText;

	private SliderView seekBar;

	private View controlView;

	private ImageView touchOverlay;

	private MaterialDesignIconView playButtonIcon;

	private WindowPlayerListener listener;

	/**
	 * Host callbacks; onPlayerReady fires both when a listener is set and at each accepted
	 * loadTrack call.
	 */
	public interface WindowPlayerListener {
		void onControlsHidden();

		void onTouchOverlayClicked();

		void onFullScreenChanged(boolean isFullScreen);

		void onPlayerReady();
	}

	/**
	 * pausedForBackground is set by pauseForBackground, makes the next playing-state callback
	 * pause again, and is cleared by next, previous and togglePlay; backgroundWarningShown keeps
	 * the warning dialog to one at a time.
	 */
	private boolean isFullScreen, pausedForBackground, backgroundWarningShown;

	/**
	 * progressHandler carries the one-second progress loop and hideHandler the five-second
	 * auto-hide; onDestroy clears both.
	 */
	private Handler progressHandler, hideHandler;

	public WindowPlayerView(Context context) {
		super(context);
	}

	public WindowPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WindowPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Also used for the control time labels and the warning dialog content.
	 */
	public Typeface regularTypeface;

	private Typeface boldTypeface;

	private View rootView;

	/**
	 * Every inflation and dialog in this class uses this context, so they all get the dark
	 * no-action-bar theme.
	 */
	private ContextThemeWrapper themedContext;

	@Override
	public void onInit() {
		// Order matters: the typefaces and themedContext must exist before initView, which
		// inflates with themedContext and sets up the player.
		playlistManager = MusicLibrary.getInstance();
		playerManager = AppSettings.getInstance();
		regularTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");
		boldTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Bold.ttf");
		themedContext = new ContextThemeWrapper(context,
				R.style.AppThemeDark_No_Actionbar);
		initView();
	}

	public void initView() {
		rootView = LayoutInflater.from(themedContext).inflate(
				R.layout.float_new_video_player, null);
		RelativeLayout.LayoutParams rootBarParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The inflated layout fills this view; the control overlay is added later inside
		// playerContainer, not here.
		addView(rootView, rootBarParam);
		touchOverlay = rootView.findViewById(R.id.img_touch_total);
		touchOverlay.setOnClickListener(this);
		ImageView touch = rootView.findViewById(R.id.img_touch);
		// This touch target consumes every event by returning true, and only outside the minimized
		// state does it show the controls temporarily.
		touch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isMinimizePlayer()) {
					setControlsVisible(true, true);
				}
				return true;
			}
		});
		playerContainer = rootView
				.findViewById(R.id.layout_container);
		youtubeView = rootView.findViewById(R.id.youtube_view);
		// Loading the page starts the player; loadTrack and the other playback calls only act once
		// youtubeView.isInitialized() is true.
		youtubeView
				.loadPlayerPage("http://www.videohost.example/mobile/player.html");
		hideHandler = new Handler();
		progressHandler = new Handler();
		// Shares the player with the settings singleton so code outside this view can reach the
		// same instance.
		playerManager.setYoutubeView(youtubeView);
		setupYoutubeListeners();
	}

	/**
	 * Each id here gets this view as click listener in createControlView, and the switch in
	 * onClick handles them all.
	 */
	public static final int[] controlButtonIds = {R.id.btn_back,
			R.id.btn_play_land, R.id.btn_previous_land, R.id.btn_next_land,
			R.id.btn_full_screen, R.id.btn_exit_screen, R.id.btn_save_mode,
			R.id.btn_add_playlist};

	/**
	 * Builds the overlay only while controlView is null; hideControls nulls it, so the next
	 * showControls inflates a fresh one.
	 */
	private void createControlView() {
		if (controlView == null) {
			controlView = LayoutInflater.from(themedContext).inflate(
					R.layout.item_video_control, null);
			controlView.findViewById(R.id.btn_back).setOnClickListener(this);
			int num = controlButtonIds.length;
			for (int i = 0; i < num; i++) {
				controlView.findViewById(controlButtonIds[i])
						.setOnClickListener(this);
			}
			currentTimeText = controlView
					.findViewById(R.id.tv_current_time_land);
			currentTimeText.setTypeface(regularTypeface);
			durationText = controlView
					.findViewById(R.id.tv_duration_land);
			durationText.setTypeface(regularTypeface);
			playButtonIcon = controlView
					.findViewById(R.id.btn_play_land);
			seekBar = controlView.findViewById(R.id.seekBar1_land);
			seekBar.setProcessColor(getResources()
					.getColor(R.color.colorAccent));
			// The seek bar works in percent from 0 to 100, which seekToPercent and updateProgress
			// both assume.
			seekBar.setMax(100);
			seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
				@Override
				public void onValueChanged(int value) {
					seekToPercent(value);
				}
			});
			portraitControlLayout = controlView
					.findViewById(R.id.layout_control_portrait);
			landControlLayout = controlView
					.findViewById(R.id.layout_control_land);
			RelativeLayout.LayoutParams controlParam = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			playerContainer.addView(controlView, controlParam);
			// Brings the new play button in line with the player state, since the overlay may be
			// created mid-playback.
			if (youtubeView.isInitialized()) {
				updatePlayButtonIcon(youtubeView.getState());
			}
			// Fills the labels and seek bar at once and also schedules the repeating progress
			// update.
			updateProgress();
			// The initial visibility comes from the stored control-hidden flag and is not
			// temporary, so no auto-hide is scheduled here.
			if (!playerManager.isControlHidden()) {
				setControlsVisible(true, false);
			} else {
				setControlsVisible(false, false);
			}
		}
	}

	/**
	 * Converts a seek bar percent into a player position: for a duration of 240 and a percent of
	 * 25, 240 * 25 / 100.0 gives 60, and seekTo(60) is called. Exceptions are printed and
	 * swallowed.
	 */
	private void seekToPercent(int percent) {
		try {
			// state 1: playing, state 2: paused
			if (youtubeView.isInitialized()
					&& youtubeView.getState() == 1
					|| youtubeView.getState() == 2) {
				long duration = youtubeView.getDuration();
				int seekTime = (int) (duration * percent / 100.0F);
				youtubeView.seekTo(seekTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Progress is current over duration times 100: at 30 of 120 the seek bar gets 25. The UI is
	 * left alone while the duration is 0 or the position runs past it, but the next run is
	 * scheduled regardless.
	 */
	public void updateProgress() {
		long currentTime = youtubeView.getCurrentPos();
		long duration = youtubeView.getDuration();
		if (duration > 0 && currentTime <= duration) {
			int progress = (int) ((float) currentTime / duration * 100);
			if (controlView != null && currentTimeText != null
					&& seekBar != null) {
				// Both times are multiplied by 1000 before formatting. seekToPercent gets unscaled
				// values.
				currentTimeText.setText(TimeUtils.formatTime(currentTime * 1000));
				durationText.setText(TimeUtils.formatTime(duration * 1000));
				seekBar.setValue(progress);
			}
		}
		// Each call posts one more run, so callers wanting a single chain clear progressHandler
		// first, as the playing-state callback does.
		scheduleProgressUpdate();
	}

	/**
	 * Posts updateProgress one second later on progressHandler, which is the handler cleared on
	 * pause, end and destroy.
	 */
	private void scheduleProgressUpdate() {
		progressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateProgress();
			}
		}, 1000);
	}

	/**
	 * Public entry for showing the overlay; any failure while inflating is printed and swallowed.
	 */
	public void showControls() {
		try {
			createControlView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the flag even when the player is not playing yet, so a later playing-state callback
	 * pauses it again; the warning is offered in either case.
	 */
	public void pauseForBackground() {
		try {
			if (youtubeView == null)
				return;
			pausedForBackground = true;
			if (youtubeView.isInitialized()
					&& youtubeView.getState() == 1) {
				youtubeView.pause();
			}
			showBackgroundPlayWarning();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPausedForBackground() {
		return pausedForBackground;
	}

	/**
	 * Clears the background flag so the new track is not paused on start; a null next track leaves
	 * the current one as it is.
	 */
	public void playNext() {
		if (!youtubeView.isInitialized()) {
			showToast(R.string.info_youtube_init);
			return;
		}
		pausedForBackground = false;
		YTItemObject item = playerManager.getNextTrack(context);
		if (item != null) {
			loadTrack(item, false);
		}
	}

	/**
	 * Accepted calls run in order: loading broadcast, listener notice, optional enqueue, UI reset,
	 * then the video load. A null item or one with an empty id returns silently.
	 */
	public void loadTrack(YTItemObject item, boolean isAddToList) {
		// Before the player is initialized, the request is only toasted and dropped. The init
		// listener in setupYoutubeListeners later loads the current track.
		if (!youtubeView.isInitialized()) {
			showToast(R.string.info_youtube_init);
			return;
		}
		try {
			if (item == null || TextUtils.isEmpty(item.getId())) {
				return;
			}
			sendPlayerBroadcast(".action.ACTION_LOADING");
			if (listener != null) {
				listener.onPlayerReady();
			}
			if (isAddToList) {
				playerManager.addToQueue(item);
			}
			setUpInfoForTrack(item);
			// Each load starts the video at position 0.
			youtubeView.loadVideo(item.getId(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors playNext with the previous track from playerManager.
	 */
	public void playPrevious() {
		if (!youtubeView.isInitialized()) {
			showToast(R.string.info_youtube_init);
			return;
		}
		pausedForBackground = false;
		YTItemObject item = playerManager.getPreviousTrack(context);
		if (item != null) {
			loadTrack(item, false);
		}
	}

	/**
	 * Pending progress and hide runnables are removed before the player is released, so none of
	 * them runs against a destroyed player.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			progressHandler.removeCallbacksAndMessages(null);
			hideHandler.removeCallbacksAndMessages(null);
			if (youtubeView != null) {
				youtubeView.release();
				youtubeView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The current song is read before the switch because only the add-to-playlist branch needs
		// it.
		final YTItemObject item = playerManager.getCurrentSong();
		switch (v.getId()) {
		case R.id.img_touch_total:
			if (listener != null) {
				listener.onTouchOverlayClicked();
			}
			break;
		case R.id.btn_save_mode:
			// Switching to save mode is left to VideoFloatService through its action.
			startPlayerService(".action.ACTION_GO_TO_SAVE_MODE");
			break;
		case R.id.btn_add_playlist:
			addToPlaylist(item);
			break;
		case R.id.btn_back:
			onBack();
			break;
		// The full-screen and exit-screen buttons both just flip isFullScreen through
		// toggleFullScreen.
		case R.id.btn_full_screen:
			toggleFullScreen();
			break;
		case R.id.btn_play_land:
			togglePlay();
			break;
		case R.id.btn_next_land:
			playNext();
			break;
		case R.id.btn_previous_land:
			playPrevious();
			break;
		case R.id.btn_exit_screen:
			toggleFullScreen();
			break;
		}
	}

	/**
	 * The dialog returns at once for a null item; after a successful add the playlist broadcast is
	 * sent.
	 */
	public void addToPlaylist(final YTItemObject item) {
		showAddToPlaylistDialog(item, new Callback() {
			@Override
			public void call() {
				sendPlayerBroadcast(".action.ACTION_PLAYLIST");
			}
		});
	}

	/**
	 * Playing pauses and paused resumes, each showing the controls temporarily; any other state
	 * only clears the background flag. The toggle broadcast is sent in every case, even when
	 * nothing changed.
	 */
	public void togglePlay() {
		if (youtubeView.getState() == 1) {
			pausedForBackground = false;
			setControlsVisible(true, true);
			youtubeView.pause();
		} else if (youtubeView.getState() == 2) {
			setControlsVisible(true, true);
			if (pausedForBackground) {
				pausedForBackground = false;
				// Resuming after a background pause asks the service to refresh its notification
				// before play is called.
				startPlayerService(".action.ACTION_UPDATE_NOTIFICATION");
			}
			youtubeView.play();
		} else {
			pausedForBackground = false;
		}
		sendPlayerBroadcast(".action.ACTION_TOGGLE_PLAY");
	}

	/**
	 * The intent action is fixed, and the specific action travels in the "action" extra; both are
	 * prefixed with the package name, so ".action.PLAY" becomes the package name followed by
	 * ".action.PLAY".
	 */
	public void sendPlayerBroadcast(String action) {
		Intent intent = new Intent(context.getPackageName()
				+ ".action.ACTION_BROADCAST_PLAYER");
		intent.putExtra("action", context.getPackageName() + action);
		context.sendBroadcast(intent);
	}

	/**
	 * The service action is also the package name followed by the given suffix.
	 */
	public void startPlayerService(String action) {
		Intent startIntent = new Intent(context, VideoFloatService.class);
		startIntent.setAction(context.getPackageName() + action);
		context.startService(startIntent);
	}

	@Override
	public void onBack() {
		super.onBack();
		// Back first leaves full screen; only outside full screen does it pivot or close.
		if (isFullScreen) {
			toggleFullScreen();
		} else {
			// In show mode 2 back pivots the player to the bottom, telling both the service and
			// broadcast listeners.
			if (playerManager.getShowMode() == 2) {
				startPlayerService(".action.ACTION_PIVOT_BOTTOM");
				sendPlayerBroadcast(".action.ACTION_PIVOT_BOTTOM");
			} else {
				// Otherwise the controls are removed, the activity is asked to finish, and
				// MainActivity is opened unless the library is still loading.
				hideControls();
				sendPlayerBroadcast(".action.ACTION_FINISH_ACTIVITY");
				try {
					MusicLibrary manager = MusicLibrary
							.getInstance();
					if (!manager.isLoading()) {
						Intent mainIntent = new Intent(context, MainActivity.class);
						// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
						// an activity.
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mainIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing while minimized; otherwise it cancels any pending auto-hide and removes the
	 * overlay entirely rather than hiding it. The listener is told even when there was no overlay
	 * to remove.
	 */
	public void hideControls() {
		if (isMinimizePlayer()) {
			return;
		}
		try {
			hideHandler.removeCallbacksAndMessages(null);
			if (controlView != null) {
				playerContainer.removeView(controlView);
				controlView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listener != null) {
			listener.onControlsHidden();
		}
	}

	/**
	 * Any pending auto-hide is cancelled first, so at most one timer is live. With no overlay
	 * nothing changes, and show modes other than 2 and 3 always force the overlay hidden.
	 */
	private void setControlsVisible(final boolean show,
			final boolean temporary) {
		hideHandler.removeCallbacksAndMessages(null);
		// controls are only shown in show modes 2 and 3
		if (playerManager.getShowMode() == 2
				|| playerManager.getShowMode() == 3) {
			if (controlView != null) {
				controlView.setVisibility(show ? View.VISIBLE : View.GONE);
				// A temporary show hides the overlay again after 5000 ms, checking it still exists
				// when the timer fires.
				if (temporary) {
					hideHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (controlView != null) {
								controlView.setVisibility(View.GONE);
							}
						}
					}, 5000);
				}
			}
		} else {
			if (controlView != null) {
				controlView.setVisibility(View.GONE);
			}
		}
	}

	private void setupYoutubeListeners() {
		youtubeView.setOnInitYoutubeListener(new DBYoutubeView.OnInitYoutubeListener() {
			@Override
			public void onInitialized() {
				try {
					if (youtubeView != null) {
						YTItemObject item = playerManager.getCurrentSong();
						loadTrack(item, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		youtubeView.setOnYoutubeStateListener(new DBYoutubeView.OnYoutubeStateListener() {
			@Override
			public void onStateChanged(int state) {
				// 1: playing, 2: paused, 0: ended
				if (state == 1) {
					sendPlayerBroadcast(".action.PLAY");
					updatePlayButtonIcon(state);
					// Playing hides the controls without a timer.
					setControlsVisible(false, false);
					// A background pause wins over playback: the player is paused again right away
					// instead of the progress loop being restarted.
					if (pausedForBackground) {
						youtubeView.pause();
					} else {
						// Pending runs are cleared before scheduling so only one progress chain
						// runs.
						progressHandler.removeCallbacksAndMessages(null);
						scheduleProgressUpdate();
					}
					startPlayerService(".action.ACTION_UPDATE_NOTIFICATION");
				} else if (state == 2) {
					progressHandler.removeCallbacksAndMessages(null);
					// Pausing shows the controls with no auto-hide, while playing hides them.
					setControlsVisible(true, false);
					sendPlayerBroadcast(".action.PLAY");
					updatePlayButtonIcon(state);
					startPlayerService(".action.ACTION_UPDATE_NOTIFICATION");
				} else if (state == 0) {
					// At the end the progress loop stops; with repeat on, the same current song is
					// reloaded from 0, otherwise playNext runs, which leaves playback stopped when
					// there is no next track.
					progressHandler.removeCallbacksAndMessages(null);
					sendPlayerBroadcast(".action.ACTION_COMPLETE");
					updatePlayButtonIcon(state);
					if (PlaybackSettings.isRepeat(context)) {
						YTItemObject item = playerManager.getCurrentSong();
						loadTrack(item, false);
					} else {
						playNext();
					}
				}
			}
		});
	}

	/**
	 * The icon is text from an HTML string resource: state 1 gets the pause glyph and every other
	 * state, including ended, gets the play glyph. Nothing happens while the overlay is absent.
	 */
	private void updatePlayButtonIcon(int state) {
		if (state == 1) {
			if (controlView != null && playButtonIcon != null) {
				playButtonIcon.setText(Html.fromHtml(context
						.getString(R.string.icon_pause)));
			}
		} else {
			if (controlView != null && playButtonIcon != null) {
				playButtonIcon.setText(Html.fromHtml(context
						.getString(R.string.icon_play)));
			}

		}
	}

	/**
	 * Resets both labels to "00:00" and the seek bar to 0 before the new video reports its times,
	 * and only when the overlay and all three widgets exist.
	 */
	private void setUpInfoForTrack(YTItemObject object) {
		if (object != null && controlView != null && durationText != null
				&& currentTimeText != null && seekBar != null) {
			durationText.setText("00:00");
			currentTimeText.setText("00:00");
			seekBar.setValue(0);
		}
	}

	/**
	 * While minimized the full touch overlay is visible so taps go to onTouchOverlayClicked;
	 * leaving minimized shows the controls briefly. Before initView has run, touchOverlay is null
	 * and only the base state changes.
	 */
	@Override
	public void setMinimizePlayer(boolean minimizePlayer) {
		super.setMinimizePlayer(minimizePlayer);
		if (touchOverlay != null) {
			touchOverlay.setVisibility(isMinimizePlayer() ? View.VISIBLE
					: View.GONE);
			if (minimizePlayer) {
				setControlsVisible(false, true);
			} else {
				setControlsVisible(true, true);
			}
		}
	}

	public ImageView getImgTouchTotal() {
		return touchOverlay;
	}

	/**
	 * The new listener is told onPlayerReady at once, so it need not wait for the next track load.
	 */
	public void setOnWindowPlayerListener(WindowPlayerListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onPlayerReady();
		}
	}

	/**
	 * Only the flag and the listener change here; resizing is left to the listener and to
	 * onConfigurationChanged.
	 */
	private void toggleFullScreen() {
		isFullScreen = !isFullScreen;
		if (listener != null) {
			listener.onFullScreenChanged(isFullScreen);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig != null) {
			try {
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					// Landscape fills the window, while portrait uses the fixed player height
					// below. The seek bar is asked to recalculate after either change.
					playerContainer.setLayoutParams(param);
					// The control layouts are only swapped when the overlay exists; orientations
					// other than landscape and portrait change nothing.
					if (controlView != null) {
						seekBar.setOnReCalculate(true);
						landControlLayout.setVisibility(View.VISIBLE);
						portraitControlLayout.setVisibility(View.GONE);
					}
				} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							getResources().getDimensionPixelOffset(
									R.dimen.height_youtube_player));
					playerContainer.setLayoutParams(param);
					if (controlView != null) {
						seekBar.setOnReCalculate(true);
						landControlLayout.setVisibility(View.GONE);
						portraitControlLayout.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the choices as the create entry at position 0 followed by every writable playlist,
	 * while indexes maps each later position to its place in the playlists list. Example:
	 * playlists [A read-only, B, C] give items [create, B, C] and indexes [1, 2], so choice 2
	 * reads indexes.get(1) = 2 and picks C.
	 */
	public void showAddToPlaylistDialog(final YTItemObject track,
			final Callback callback) {
		if (track == null) {
			return;
		}
		final ArrayList<Integer> indexes = new ArrayList<>();
		final ArrayList<Playlist> playlists = playlistManager
				.getPlaylists();
		final String[] items;
		// With no playlists, the whole resource array is shown. Any choice then reaches the create
		// branch, because the condition in the click listener needs a non-empty list.
		if (playlists != null && playlists.size() > 0) {
			ArrayList<String> listPlaylists = new ArrayList<>();
			listPlaylists.add(getResources().getStringArray(
					R.array.list_create_playlist)[0]);
			for (Playlist playlist : playlists) {
				if (!playlist.isReadOnly()) {
					listPlaylists.add(playlist.getName());
					// Read-only playlists are left out of both items and indexes, which keeps
					// position which-1 of indexes aligned with the shown names.
					indexes.add(playlists.indexOf(playlist));
				}
			}
			items = listPlaylists.toArray(new String[listPlaylists.size()]);
		} else {
			items = getResources().getStringArray(
					R.array.list_create_playlist);
		}
		// The chosen playlist is looked up in this list, from a second getPlaylists call, using
		// positions taken from the first.
		final ArrayList<Playlist> currentPlaylists = playlistManager
				.getPlaylists();
		if (items != null && items.length > 0) {
			AlertDialog dialogAddToPlaylist = new AlertDialog.Builder(
					themedContext)
					.setTitle(R.string.title_select_playlist)
					.setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										final int which) {
									// Position 0, the create entry, never adds a track and falls
									// through to the create branch.
									if (playlists != null && playlists.size() > 0 && which > 0) {
										// add the track to the chosen playlist
										playlistManager
												.addTrackToPlaylist(
														track,
														currentPlaylists
																.get(indexes
																		.get(which - 1)),
														new Callback() {
															@Override
															public void call() {
																// song
																// already
																// on
																// playlist
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		showToast(R.string.info_song_already_playlist);
																	}
																});
															}
														}, new Callback() {
															@Override
															public void call() {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		showToastMessage(String
																				.format(context
																						.getString(R.string.format_add_song_to_playlist),
																						track.getTitle(),
																						currentPlaylists
																								.get(indexes
																										.get(which - 1))
																								.getName()));
																	}
																});
																if (callback != null) {
																	callback.call();
																}
															}
														});
									} else {
										// After a playlist is created the selection dialog is
										// opened again, so the new playlist can be picked.
										showCreatePlaylistDialog(new Callback() {
											@Override
											public void call() {
												// playlist created, show
												// the selection again
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														showAddToPlaylistDialog(
																track,
																callback);
													}
												});
											}
										});
									}
								}
							})
					.setPositiveButton(R.string.title_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			// The dialog gets the phone window type before show is called.
			dialogAddToPlaylist.getWindow().setType(
					WindowManager.LayoutParams.TYPE_PHONE);
			dialogAddToPlaylist.show();
		}
	}

	/**
	 * Blank names and names that already exist are refused with a toast; the callback runs only
	 * after a new playlist is added.
	 */
	public void showCreatePlaylistDialog(final Callback callback) {
		View inputViewPlaylistName = LayoutInflater.from(themedContext)
				.inflate(R.layout.dialog_edit_text, null);
		final EditText edPlaylistName = inputViewPlaylistName
				.findViewById(R.id.ed_name);
		AlertDialog alertEdittextPlaylistName = new AlertDialog.Builder(
				themedContext)
				.setTitle(context.getString(R.string.title_playlist_name))
				.setView(inputViewPlaylistName)
				.setPositiveButton(context.getString(R.string.title_create),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String name = edPlaylistName.getText()
										.toString();
								AppUtils.hideKeyboard(context,
										edPlaylistName);
								// check playlist name
								if (StringUtils.isBlank(name)) {
									// playlist name wrong
									showToast(R.string.info_playlistname_error);
								} else {
									// check playlist exists or not
									if (playlistManager
											.hasPlaylist(name)) {
										// playlist name already exists
										showToast(R.string.info_playlist_name_existed);
									} else {
										// Create Playlist
										Playlist playlist = new Playlist(
												System.currentTimeMillis(),
												name);
										playlist.setTracks(
												new ArrayList<YTItemObject>());
										playlist.setTrackIds(
												new ArrayList<String>());
										playlistManager
												.addPlaylist(playlist);
										if (callback != null) {
											callback.call();
										}
									}
								}
							}
						})
				.setNegativeButton(context.getString(R.string.title_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		// Adjust-resize keeps the name field above the soft keyboard.
		alertEdittextPlaylistName
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		alertEdittextPlaylistName.getWindow().setType(
				WindowManager.LayoutParams.TYPE_PHONE);
		alertEdittextPlaylistName.show();
	}

	public void showBackgroundPlayWarning() {
		// Nothing is shown once the user has chosen not to see it again or while a warning is
		// already marked as shown.
		if (!PlayerPreferences.isHideBackgroundWarning(context)
				&& !backgroundWarningShown) {
			// The flag is set before showing, so repeated background pauses show one warning. The
			// onPositive override clears it so the warning can appear again, and the onNegative
			// override stores the don't-show preference.
			backgroundWarningShown = true;
			MaterialDialog.Builder builder = new MaterialDialog.Builder(
					themedContext);
			builder.content(R.string.info_background_play_error);
			builder.backgroundColor(getResources().getColor(R.color.white));
			builder.titleColor(getResources().getColor(R.color.colorAccent));
			builder.contentColor(getResources().getColor(R.color.black_text));
			builder.positiveColor(getResources().getColor(R.color.colorAccent));
			builder.negativeColor(getResources().getColor(R.color.black_text));
			builder.title(R.string.title_warning);
			builder.negativeText(R.string.title_dont_show_again);
			builder.positiveText(R.string.title_ok);
			// A cancel by back or outside touch runs neither override, so the flag stays set and
			// this view shows no further warning.
			builder.cancelable(true);
			builder.typeface(boldTypeface, regularTypeface);
			builder.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);
					backgroundWarningShown = false;
				}

				@Override
				public void onNegative(MaterialDialog materialDialog) {
					super.onNegative(materialDialog);
					PlayerPreferences.setHideBackgroundWarning(
							context, true);
				}
			});
			Dialog dialog = builder.build();
			// The system error window type and these flags let the warning show over the lock
			// screen and turn the screen on.
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			dialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			dialog.show();
		}
	}

}
