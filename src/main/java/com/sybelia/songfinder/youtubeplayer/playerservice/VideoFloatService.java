/*
 * Runs the floating video player as a started service. onStartCommand reads the last dot-separated
 * part of each action and then builds the player (play), tears it down (releasePlayer) or moves
 * its overlay window between show modes (applyMode). One WindowManager.LayoutParams object, made
 * on the first PLAY, is rewritten in place on every mode change. Each mode is mirrored into
 * AppSettings, where the screens and onFullScreenChanged read it. updateNotification keeps the
 * service in the foreground, and releasePlayer runs on STOP and again in onDestroy.
 */
package com.sybelia.songfinder.youtubeplayer.playerservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.WindowManager;

import com.sybelia.songfinder.MainActivity;
import com.sybelia.songfinder.R;
import com.sybelia.songfinder.SaveModeActivity;
import com.sybelia.songfinder.youtubeplayer.view.WindowPlayerView;
import com.ypyproductions.youtubeapi.youtube.model.YTItemObject;

import unnamed.AppSettings;

/**
 * Hosts the floating player (WindowPlayerView) in an overlay window of its own and answers the
 * "<package>.action.*" intents that the screens send. The player view broadcasts its own events
 * (PLAY, ACTION_LOADING, ACTION_COMPLETE, ACTION_TOGGLE_PLAY); this service adds STOP.
 * Show modes (AppSettings): 1 thumbnail, 2 in the detail screen's player sheet, 3 full screen,
 * 4 pivoted to the bottom under the mini bar.
 */
public class VideoFloatService extends Service implements WindowPlayerView.WindowPlayerListener {
    /**
     * startForeground replaces the notification under this id, so every update reuses one entry.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Null until the first PLAY and again after releasePlayer. While it is null, onStartCommand
     * drops every action except PLAY and STOP.
     */
    private WindowPlayerView windowPlayerView;
    /**
     * The window layout shared by all modes: applyMode rewrites it in place and hands it back to
     * the view on every change.
     */
    private WindowManager.LayoutParams params;
    /**
     * The mode to return to when full screen ends; it starts as the thumbnail.
     */
    private int modeBeforeFullScreen = 1;
    /**
     * Top-left position of the thumbnail in pixels. It is kept across mode changes and replaced by
     * ACTION_UPDATE_THUMB_POS.
     */
    private float thumbX, thumbY;
    /**
     * While save mode shows, touches pass through the thumbnail to the save-mode screen.
     */
    private boolean saveMode;
    /**
     * Videos may not play on with the screen off: the player pauses and shows its warning.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen can go off before any player exists, so a missing view is ignored.
            if (windowPlayerView != null) {
                windowPlayerView.pauseForBackground();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven only by start intents; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thumbnail starts against the right edge, where save mode also parks it.
        Resources res = getResources();
        // Example: a screen 1080 wide, a float width of 320 and a margin of 32 put the thumbnail's
        // left edge at 728.
        thumbX = res.getDisplayMetrics().widthPixels
                - res.getDimensionPixelOffset(R.dimen.width_player_float)
                - res.getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        thumbY = res.getDimensionPixelOffset(R.dimen.pos_youtube_player);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // service.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Only the part after the last dot is compared, so an action ending in ".action.PLAY"
        // becomes "PLAY".
        String name = action.substring(action.lastIndexOf('.') + 1);
        AppSettings settings = AppSettings.getInstance();
        // PLAY and STOP come before the null check: PLAY creates the player, and STOP must
        // broadcast and stop the service even without one. With no player, any other action only
        // calls stopSelf(startId), which stops the service only if no later start request has
        // arrived.
        if (name.equals("PLAY")) {
            play();
        } else if (name.equals("STOP")) {
            // The player is released before the broadcast, so screens receiving STOP already find
            // no active player in AppSettings.
            releasePlayer();
            Intent broadcast = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            broadcast.putExtra("action", getPackageName() + ".action.STOP");
            sendBroadcast(broadcast);
            stopSelf();
        } else if (windowPlayerView == null) {
            // Screens send their actions whether or not a player is shown.
            stopSelf(startId);
        } else if (name.equals("ACTION_TOGGLE_PLAY")) {
            windowPlayerView.togglePlay();
        } else if (name.equals("ACTION_NEXT")) {
            windowPlayerView.playNext();
        } else if (name.equals("ACTION_PREVIOUS")) {
            windowPlayerView.playPrevious();
        } else if (name.equals("ACTION_SCREEN_OFF") || name.equals("ACTION_THUMB")) {
            // Both actions send the player back to the thumbnail.
            applyMode(1);
        } else if (name.equals("ACTION_UPDATE_THUMB_POS")) {
            // A missing position extra keeps the last position, but a missing save_mode extra
            // always clears save mode.
            thumbX = intent.getFloatExtra("posX", thumbX);
            thumbY = intent.getFloatExtra("posY", thumbY);
            saveMode = intent.getBooleanExtra("save_mode", false);
            applyMode(1);
        } else if (name.equals("ACTION_DETAIL_BOTTOM_SHEET")) {
            applyMode(2);
        } else if (name.equals("ACTION_PIVOT_BOTTOM")) {
            applyMode(4);
        } else if (name.equals("ACTION_GO_TO_SAVE_MODE")) {
            // State 5 marks save mode as on before its screen starts.
            settings.setState(5);
            Intent saveIntent = new Intent(this, SaveModeActivity.class);
            // A service is not an activity, so the activity it starts needs a new task.
            saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(saveIntent);
        } else if (name.equals("ACTION_UPDATE_NOTIFICATION")) {
            updateNotification();
        } else if (name.equals("ACTION_ADD_TO_PLAYLIST")) {
            // Adds the item a screen stored in AppSettings beforehand; the intent itself carries
            // no item.
            windowPlayerView.addToPlaylist(settings.getPendingPlaylistItem());
        }
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays AppSettings' current song, creating the floating player on the first call. A new
     * player loads the current song itself once initialised.
     */
    private void play() {
        AppSettings settings = AppSettings.getInstance();
        // Both flags are set before any view exists, so screens see a starting player at once.
        settings.setPlayerActive(true);
        settings.setPreparing(true);
        if (windowPlayerView == null) {
            windowPlayerView = new WindowPlayerView(this);
            // Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O on; older versions
            // use TYPE_PHONE.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // applyMode writes into params and shows the view, so it can only run once both exist.
            applyMode(1);
            windowPlayerView.setOnWindowPlayerListener(this);
        } else if (settings.getYoutubeView().isInitialized()) {
            // An existing player whose view is not yet initialised loads nothing here.
            windowPlayerView.loadTrack(settings.getCurrentSong(), false);
        }
    }

    private void applyMode(int mode) {
        // The mode is stored first, so AppSettings.getShowMode matches the window;
        // onFullScreenChanged reads it to remember where to return.
        AppSettings.getInstance().setShowMode(mode);
        Resources res = getResources();
        // Only full screen takes the keys (back leaves it). At the bottom, and in save mode, touches
        // go through to the screen below.
        params.flags = mode == 3 ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The flags are rebuilt from scratch on each call, so the touch pass-through of mode 4 or
        // save mode never carries over into another mode.
        if (mode == 4 || (mode == 1 && saveMode)) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // Full screen asks for landscape, so the player's onConfigurationChanged fills the window.
        params.screenOrientation = mode == 3 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // The position is reset each time, so only the thumbnail uses the stored thumbX and
        // thumbY.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        if (mode == 1) {
            params.width = res.getDimensionPixelOffset(R.dimen.width_player_float);
            // Keeps the thumbnail at 16:9: a width of 320 gives a height of 180.
            params.height = params.width * 9 / 16;
            params.x = (int) thumbX;
            params.y = (int) thumbY;
        } else if (mode == 4) {
            params.height = res.getDimensionPixelOffset(R.dimen.height_small_youtube_float);
            params.width = res.getDimensionPixelOffset(R.dimen.width_small_youtube_float);
            // With bottom gravity, x and y of 0 place the window against the bottom-left corner.
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else {
            // Modes 2 and 3 span the full width; only full screen also fills the height.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = mode == 3 ? WindowManager.LayoutParams.MATCH_PARENT
                    : res.getDimensionPixelOffset(R.dimen.height_youtube_player);
        }
        // The view gets the updated params on every call. It is minimised in thumbnail and bottom
        // modes only.
        windowPlayerView.showInWindow(params);
        windowPlayerView.setMinimizePlayer(mode == 1 || mode == 4);
        // Entering the player sheet always shows the controls and records them as visible.
        if (mode == 2) {
            AppSettings.getInstance().setControlHidden(false);
            windowPlayerView.showControls();
        }
    }

    /**
     * A foreground notification with the current song; the icon follows the play state. The
     * player asks for it on play and pause, so it also ends the preparing state.
     */
    private void updateNotification() {
        AppSettings settings = AppSettings.getInstance();
        // State 1 is what isPlaying counts as playing; state 1 or 2 means loading has ended.
        int state = settings.getYoutubeView().getState();
        if (state == 1 || state == 2) {
            settings.setPreparing(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on. Creating a channel that already exists with
            // the same settings does nothing, so this can run on every update.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.title_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        YTItemObject song = settings.getCurrentSong();
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The small icon is the play symbol while the state is 1 and the pause symbol otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == 1 ? android.R.drawable.ic_media_play
                        : android.R.drawable.ic_media_pause)
                .setContentTitle(song.getTitle())
                .setContentText(song.getAuthor())
                .setContentIntent(PendingIntent.getActivity(this, 0, mainIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true);
        // The first call makes the service foreground; later calls with the same id update the
        // shown notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the window and releases the player. The current song and queue stay.
     */
    private void releasePlayer() {
        AppSettings settings = AppSettings.getInstance();
        // Runs on STOP and again in onDestroy; the null check lets the second run skip the view.
        if (windowPlayerView != null) {
            windowPlayerView.onDestroy();
            windowPlayerView = null;
        }
        // Clearing the view makes AppSettings.isPlaying false from now on.
        settings.setYoutubeView(null);
        settings.setPlayerActive(false);
        settings.setPreparing(false);
        // Save mode is dropped, so the next thumbnail is touchable again.
        saveMode = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Removes the receiver that onCreate registered, then clears the player state.
        unregisterReceiver(screenOffReceiver);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Called as a track starts loading: the stand-in player learns its length from the item.
     */
    @Override
    public void onPlayerReady() {
        AppSettings settings = AppSettings.getInstance();
        // Preparing stays true until updateNotification sees state 1 or 2.
        settings.setPreparing(true);
        settings.getYoutubeView().setDuration(settings.getCurrentSong().getDuration());
    }

    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
        if (isFullScreen) {
            // The mode is saved only on entering full screen. For example, going from the sheet
            // (2) to full screen (3) returns to 2 afterwards. A false with no earlier true returns
            // to the thumbnail.
            modeBeforeFullScreen = AppSettings.getInstance().getShowMode();
            applyMode(3);
        } else {
            applyMode(modeBeforeFullScreen);
        }
    }

    @Override
    public void onTouchOverlayClicked() {
        // From a service, starting the main screen needs a new task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The player left its screen: it floats on as a thumbnail.
     */
    @Override
    public void onControlsHidden() {
        // Entering mode 2 in applyMode sets this back to false.
        AppSettings.getInstance().setControlHidden(true);
        applyMode(1);
    }
}
