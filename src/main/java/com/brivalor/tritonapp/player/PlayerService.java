/*
 * Runs one TritonPlayer at a time for either a live station or a podcast, and keeps every outside
 * view of playback in step with it: notification, home-screen widget, lock-screen remote control,
 * MediaSession and a system metadata broadcast. Commands arrive as start intents handled in
 * onStartCommand, through direct calls on the LocalBinder, from MediaSession callbacks or from
 * MediaButtonReceiver. The player reports back through onStateChanged, onInfo and
 * onCuePointReceived, which feed setMedia, the enhancers and the bitmap downloads. All of these
 * end in updateExternalDisplay, which compares fresh values against the cached mDisplayInfo
 * bundle, pushes only what changed and then broadcasts it locally. onCreate must build the pending
 * intents, media-button component and MediaSession before the displays, because the notification
 * actions, widget clicks, remote control and MediaStyle token read them.
 */
package com.brivalor.tritonapp.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.brivalor.player.MediaPlayer;
import com.brivalor.player.PlayerUtil;
import com.brivalor.player.TritonPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.feed.FeedItemBundle;
import com.brivalor.tritonapp.graphics.BitmapUtil;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.graphics.ImageVariantBundle;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ImageEnhancer;
import com.brivalor.tritonapp.media.npe.MediaEnhancer;
import com.brivalor.tritonapp.net.BitmapDownloader;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** TritonSDK player service */
@SuppressLint("InlinedApi")
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnStateChangedListener, MediaPlayer.OnInfoListener {
  // Actions
  public static final String ACTION_CUE_POINT_RECEIVED = "com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED";
  /**
   * The command actions (play, pause, toggle, set source, seek backward/forward/to, register media
   * buttons) are handled by onStartCommand; the cue point, display info, media enhanced, player
   * info, state changed and source changed actions are only sent out through
   * LocalBroadcastManager.
   */
  public static final String ACTION_DISPLAY_INFO_CHANGED = "com.brivalor.playerservice.ACTION_UI_INFO_CHANGED";
  public static final String ACTION_ON_MEDIA_ENHANCED = "com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED";
  public static final String ACTION_ON_PLAYER_INFO = "com.brivalor.playerservice.ACTION_ON_PLAYER_INFO";
  public static final String ACTION_PAUSE = "com.brivalor.playerservice.ACTION_PAUSE";
  public static final String ACTION_PLAY = "com.brivalor.playerservice.ACTION_PLAY";
  public static final String ACTION_PLAYER_STATE_CHANGED = "com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED";
  public static final String ACTION_REGISTER_MEDIA_BUTTONS = "com.brivalor.playerservice.ACTION_REGISTER_MEDIA_BUTTONS";
  public static final String ACTION_SEEK_BACKWARD = "com.brivalor.playerservice.ACTION_SEEK_BACKWARD";
  public static final String ACTION_SEEK_FORWARD = "com.brivalor.playerservice.ACTION_SEEK_FORWARD";
  public static final String ACTION_SET_SOURCE = "com.brivalor.playerservice.ACTION_SET_SOURCE";
  public static final String ACTION_SEEK_TO = "com.brivalor.playerservice.ACTION_SEEK_TO";
  public static final String ACTION_SOURCE_CHANGED = "com.brivalor.playerservice.ACTION_SOURCE_CHANGED";
  public static final String ACTION_TOGGLE_PLAYBACK = "com.brivalor.playerservice.ACTION_TOGGLE_PLAYBACK";

  // Extras
  public static final String EXTRA_AUTO_PLAY = "com.brivalor.extra.auto_play";
  /**
   * EXTRA_AUTO_PLAY and EXTRA_POSITION are read from incoming commands (setSource and
   * seekTo(Intent)); the rest are keys in the outgoing local broadcasts and in the display-info
   * bundle.
   */
  public static final String EXTRA_CUE_POINT = "com.brivalor.extra.cuepoint";
  public static final String EXTRA_CUE_POINT_TYPE = "com.brivalor.extra.cuepointtype";
  public static final String EXTRA_ERROR_CODE = "com.brivalor.extra.error";
  public static final String EXTRA_INFO = "com.brivalor.extra.info";
  public static final String EXTRA_INFO_EXTRA = "com.brivalor.extra.info_extra";
  public static final String EXTRA_MEDIA = "com.brivalor.extra.media";
  public static final String EXTRA_PLAYER_STATE = "com.brivalor.extra.state";
  public static final String EXTRA_PODCAST = "com.brivalor.extra.podcast";
  public static final String EXTRA_POSITION = "com.brivalor.extra.position";
  public static final String EXTRA_STATION = "com.brivalor.extra.station";

  /**
   * Target width passed to ImageBundle when choosing an image variant, and the sampled size
   * requested for cover-art downloads.
   */
  private static final int IMAGE_DOWNLOAD_SIZE = 512;
  public static final int NOTIFICATION_ID = 1;
  /**
   * One minute; seekBackward passes it negated, so the player receives -60000 or +60000.
   */
  private static final int SEEK_TIME = 1000 * 60;  // In milliseconds
  private static final String TAG = Log.makeTag("PlayerService");
  private ComponentName mAppWidgetComponent;
  private AppWidgetManager mAppWidgetManager;
  private BitmapUtil.ScaleBitmapTask mAppWidgetScaleBitmapTask;
  private RemoteViews mAppWidgetViews;
  private int mAppWidgetLargeImageSize;
  private AudioManager mAudioManager;
  private Bundle mCuePoint;
  private String mCuePointType;
  private PendingIntent mLauncherPendingIntent;
  private LocalBroadcastManager mLocalBroadcastManager;
  private Bundle mMedia;
  private Bitmap mMediaBitmap;
  private SquareBitmapDownloader mMediaBitmapDownloader;
  private ComponentName mMediaButtonsComponent;
  private MediaEnhancer mMediaEnhancer;
  private ImageEnhancer mMediaImageEnhancer;
  private MediaRouter mMediaRouter;
  private MediaSession mMediaSession;
  private PlaybackState.Builder mMediaSessionStateBuilder;
  private Notification.Action mNotificationActionPause;
  private Notification.Action mNotificationActionPlay;
  private Notification.Action mNotificationActionSeekBwd;
  private Notification.Action mNotificationActionSeekFwd;
  private Notification.Action mNotificationActionStop;
  private Notification.Builder mNotificationBuilder;
  private NotificationCompat.Action mNotificationCompatActionPause;
  private NotificationCompat.Action mNotificationCompatActionPlay;
  private NotificationCompat.Action mNotificationCompatActionSeekBwd;
  private NotificationCompat.Action mNotificationCompatActionSeekFwd;
  private NotificationCompat.Action mNotificationCompatActionStop;
  private NotificationCompat.Builder mNotificationCompatBuilder;
  private Bitmap mNotificationCompatScaledBitmap;
  private NotificationManager mNotificationManager;
  private Notification.MediaStyle mNotificationMediaStyle;
  private BitmapUtil.ScaleBitmapTask mNotificationScaleBitmapTask;
  private PendingIntent mPausePendingIntent;
  private boolean mPlayOnAudioFocusGain;
  private PendingIntent mPlayPendingIntent;
  private Bundle mPodcast;
  private Bitmap mRemoteControlBitmap;
  private RemoteControlBitmapTask mRemoteControlBitmapTask;
  private RemoteControlClient mRemoteControlClient;
  private PendingIntent mSeekBackwardPendingIntent;
  private PendingIntent mSeekForwardPendingIntent;
  private boolean mSleepEnabled;
  private Bundle mStation;
  private Bitmap mStationBitmap;
  private SquareBitmapDownloader mStationBitmapDownloader;
  private String mStationBitmapUrl;
  private PendingIntent mTogglePlaybackPendingIntent;
  private TritonPlayer mTritonPlayer;
  /**
   * Starts at 204, which playerToPlaybackState maps to STATE_NONE and which hides the widget play
   * button; togglePlayback treats it as "pause", a no-op while no player exists.
   */
  private int mPlayerState = 204;
  /**
   * Handed out by onBind so in-process clients can call the public methods directly through
   * getService().
   */
  private final IBinder mBinder = new LocalBinder();
  /**
   * Parsing runs asynchronously, so by the time it succeeds the cue point or source may have
   * changed; each check below guards against applying results to media that is no longer current.
   */
  private final Parser.ParserListener mMediaEnhancerListener = new Parser.ParserListener() {
    @Override
    public void onParseSuccess(Parser parser) {
      // Check all possible mismatch, because we don't know how much time the parser took to complete it's task.
      if (mMediaEnhancer != null && mMedia != null && "track".equals(mCuePointType)) {
        // Applies the result only when the enhancer still holds the same media as mMedia;
        // otherwise the result belongs to an older track and is dropped.
        if (MediaBundle.equals(mMedia, mMediaEnhancer.getMedia())) {
          // Update displayed info
          updateExternalDisplay();

          // Broadcast update
          broadcastCuePointAction(ACTION_ON_MEDIA_ENHANCED);

          // The image enhancer is started only here, after media enhancement succeeded, so it
          // works on the Image bundle read from mMedia at this moment.
          Bundle imageBundle = mMedia.getBundle("Image");
          if (mMediaImageEnhancer != null && imageBundle != null) {
            mMediaImageEnhancer.setImageBundle(imageBundle);
            mMediaImageEnhancer.parseAsync();
          }
        }
      }
    }

    @Override
    public void onParseFailed(Parser parser, int errorCode) {}

    @Override
    public void onParseCancelled(Parser parser) {}
  };
  /**
   * Same staleness rule for image enhancement: the cover art is downloaded only if mMedia's Image
   * bundle still equals the one that was enhanced and the cue point is still a track.
   */
  private final Parser.ParserListener mImageEnhancerListener = new Parser.ParserListener() {
    @Override
    public void onParseSuccess(Parser parser) {
      if (mMediaImageEnhancer != null && mMedia != null && "track".equals(mCuePointType)) {
        Bundle mediaImage = mMedia.getBundle("Image");
        if (ImageBundle.equals(mediaImage, mMediaImageEnhancer.getImageBundle())) {
          downloadMediaBitmap();
        }
      }
    }

    @Override
    public void onParseFailed(Parser parser, int errorCode) {}

    @Override
    public void onParseCancelled(Parser parser) {}
  };
  private final Bundle mDisplayInfo = new Bundle();
  /**
   * Callbacks for station artwork; each path drops the downloader reference so isDownloading stops
   * matching it and a later request starts a fresh download.
   */
  private final BitmapDownloader.OnDownloadListener mStationBitmapDownloadListener = new BitmapDownloader.OnDownloadListener() {
    @Override
    public void onDownloadCancelled(String urlStr) {
      // Cleared only while it still holds the cancelled download, not a newer one started since.
      if (mStationBitmapDownloader != null && mStationBitmapDownloader.isCancelled()) {
        mStationBitmapDownloader = null;
      }
    }

    @Override
    public void onDownloadCompleted(String urlStr, Bitmap bitmap) {
      mStationBitmapDownloader = null;

      // A null result leaves the previous station bitmap in place rather than clearing it.
      if (bitmap != null) {
        mStationBitmap = bitmap;
        updateExternalDisplay();
      }
    }

    @Override
    public void onDownloadFailed(String urlStr) {
      mStationBitmapDownloader = null;
      Log.d(TAG, "Station bitmap download FAILED: " + urlStr);
    }
  };
  /**
   * Callbacks for cover art; this one downloader and mMediaBitmap are shared by track cover art
   * and podcast artwork.
   */
  private final BitmapDownloader.OnDownloadListener mMediaBitmapDownloadListener = new BitmapDownloader.OnDownloadListener() {
    @Override
    public void onDownloadCancelled(String urlStr) {
      // Cleared only while it still holds the cancelled download, not a newer one started since.
      if (mMediaBitmapDownloader != null && mMediaBitmapDownloader.isCancelled()) {
        mMediaBitmapDownloader = null;
      }
    }

    @Override
    public void onDownloadCompleted(String urlStr, Bitmap bitmap) {
      mMediaBitmapDownloader = null;

      // A null result keeps whatever mMediaBitmap already held; setMedia is what clears it between
      // tracks.
      if (bitmap != null) {
        mMediaBitmap = bitmap;
        updateExternalDisplay();
      }
    }

    @Override
    public void onDownloadFailed(String urlStr) {
      mMediaBitmapDownloader = null;
      Log.d(TAG, "Cover art download FAILED: " + urlStr);
    }
  };
  /**
   * Reused for every podcast date conversion in applyMediaSessionUiChanges instead of allocating a
   * Date per update.
   */
  private final Date mDate = new Date();
  /**
   * Gives millisecond precision and a numeric zone offset such as -0800.
   */
  private final SimpleDateFormat RFC3339_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);  // RFC 3339 date format
  private final Bundle mMetadataIntentBundle = new Bundle();
  /**
   * Sent with sendBroadcast rather than LocalBroadcastManager, so it leaves the app process and
   * can reach other apps listening for this action.
   */
  private final Intent mMetadataIntent = new Intent("com.android.music.metachanged");
  /**
   * Forwards route changes to the current player only; players created later pick up the selected
   * route in setStation or setPodcast instead.
   */
  private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
      Log.i(TAG, "Media route selected: " + route);
      setMediaRoute(route);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
      Log.i(TAG, "Media route unselected: " + route);
      setMediaRoute(null);
    }

    private void setMediaRoute(MediaRouter.RouteInfo route) {
      if (mTritonPlayer != null) {
        mTritonPlayer.setMediaRoute(route);
      }
    }
  };
  /**
   * Fallback edge length in pixels for the compat notification image; initNotifications replaces
   * it with the system large-icon width on the ICS to KitKat path.
   */
  private int mNotificationLargeBitmapSize = 96;
  /**
   * Identity check against the latest task drops results from scale tasks that were superseded
   * before they finished.
   */
  private final BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener mNotificationBitmapScaleListener = new BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener() {
    @Override
    public void onBitmapScaled(BitmapUtil.ScaleBitmapTask task, Bitmap bmp) {
      if (mNotificationScaleBitmapTask == task) {
        mNotificationCompatScaledBitmap = bmp;
        // Only the compat builder is touched because this task is created only when
        // isNotificationCompatImageEnabled is true.
        mNotificationCompatBuilder.setLargeIcon(bmp);
        applyNotificationChanges();
      }
    }
  };
  /**
   * Same identity rule for the widget image: a result from an older scale task never overwrites a
   * newer one.
   */
  private final BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener mAppWidgetScaleListener = new BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener() {
    @Override
    public void onBitmapScaled(BitmapUtil.ScaleBitmapTask task, Bitmap bmp) {
      if (mAppWidgetScaleBitmapTask == task) {
        mAppWidgetViews.setImageViewBitmap(R.id.tritonApp_playerViewHolder_imageView_large, bmp);
        applyAppWidgetChanges();
      }
    }
  };
  /**
   * Keeps mSleepEnabled in step with SleepService broadcasts, which changes the notification's
   * small icon through updateExternalDisplay.
   */
  private final BroadcastReceiver mSleepReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      mSleepEnabled = SleepService.isSleepEnabled(intent.getExtras());
      updateExternalDisplay();

      // When the alarm is triggered, we pause the playback
      if (intent.getAction().equals(SleepService.ACTION_EXECUTED)) {
        // Pausing goes through startService so it takes the same ACTION_PAUSE path as any other
        // command, including dropping the foreground state.
        Intent i = new Intent(context, PlayerService.class);
        i.setAction(ACTION_PAUSE);
        context.startService(i);
      }
    }
  };

  // Remote control
  private String mRemoteControlText0 = " ";
  /**
   * A single space, not null or empty, is what the lock screen receives when no text is shown; the
   * text updaters substitute the same value for null.
   */
  private String mRemoteControlText1 = " ";

  @Override
  public void onCreate() {
    // Initialize
    Log.v(TAG, "Service started.");
    // Both managers must exist before anything else runs: focus requests, media buttons and every
    // broadcast use them.
    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Create
    createMediaEnhancers();

    // Initialize
    initPendingIntents();
    // Creates mMediaButtonsComponent, which initRemoteControl later uses for its pending intent,
    // so this must precede initExternalDisplay.
    initMediaButtons();
    initMediaRouter();
    // Must run before initExternalDisplay because the Lollipop notification style needs the
    // session token.
    initMediaSession();
    initExternalDisplay();
    registerSleepReceiver();

    // If granted at once, onAudioFocusChange(GAIN) runs immediately, registering media buttons and
    // setting volume, which does nothing yet as no player exists.
    requestAudioFocus();
  }

  @Override
  public void onDestroy() {
    // Release resources
    giveUpAudioFocus();
    unregisterMediaButtons();
    unregisterSleepReceiver();
    releaseMediaEnhancers();
    releaseMediaRouter();
    releaseMediaSession();
    // The player is released after the enhancers and router, then the displays, so the final
    // widget push reflects the released state.
    releasePlayer();
    releaseExternalDisplay();

    Log.v(TAG, "Service stopped.");
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Closing the app from the recent-tasks list ends the service and cancels its notification,
    // even while audio is playing.
    super.onTaskRemoved(rootIntent);

    // Stop the service when the user closes the application
    stopSelf();
    releaseExternalDisplay();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an intent with no action is ignored, while an unknown action fails an
    // assertion.
    String action = intent == null ? null : intent.getAction();
    if (action != null) {
      switch (action) {
        case ACTION_PLAY:
          play();
          break;

        case ACTION_PAUSE:
          pause();
          break;

        case ACTION_TOGGLE_PLAYBACK:
          togglePlayback();
          break;

        case ACTION_SET_SOURCE:
          setSource(intent);
          break;

        case ACTION_SEEK_BACKWARD:
          seekBackward();
          break;

        case ACTION_SEEK_FORWARD:
          seekForward();
          break;

        case ACTION_SEEK_TO:
          seekTo(intent);
          break;

        case ACTION_REGISTER_MEDIA_BUTTONS:
          registerMediaButtons();
          break;

        default:
          Assert.fail(TAG, "Unknown action: " + action);
          break;
      }
    }

    // START_NOT_STICKY: if the system kills the service it is not recreated unless new start
    // commands are pending.
    return START_NOT_STICKY;
  }

  /** Set the player source */
  public void setSource(Intent intent) {
    // A podcast extra wins when both are present; with neither, the assertion fires but the
    // existing source is kept.
    if (intent != null) {
      Bundle podcast = intent.getBundleExtra(EXTRA_PODCAST);

      if (podcast != null) {
        setPodcast(podcast);
      } else {
        Bundle station = intent.getBundleExtra(EXTRA_STATION);

        if (station != null) {
          setStation(station);
        } else {
          Assert.fail(TAG, "Can change the source without providing a station or a podcast.");
        }
      }

      // Auto-play is honoured even when no new source was given, in which case it plays whatever
      // source is already set, or only logs a warning if there is none.
      boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
      if (autoPlay) {
        play();
      }
    }
  }

  @Override
  public void onStateChanged(MediaPlayer player, int state) {
    // Events from a player that has since been replaced are ignored, as are repeats of the current
    // state, so listeners see each transition once.
    if (mTritonPlayer == player && mPlayerState != state) {
      mPlayerState = state;
      updateExternalDisplay();

      // State 202 (mapped to STATE_ERROR in playerToPlaybackState) ends the foreground state but
      // leaves the notification up.
      if (state == 202) {
        stopServiceForeground();
      }

      // Broadcast change
      Intent i = new Intent(ACTION_PLAYER_STATE_CHANGED);
      // The source bundles and the player's last error code travel with every state broadcast so
      // receivers need not query the service.
      i.putExtra(EXTRA_PLAYER_STATE, state);
      i.putExtra(EXTRA_PODCAST, mPodcast);
      i.putExtra(EXTRA_STATION, mStation);
      i.putExtra(EXTRA_ERROR_CODE, player.getLastErrorCode());
      mLocalBroadcastManager.sendBroadcast(i);
    }
  }

  @Override
  public void onInfo(MediaPlayer player, int info, int extra) {
    // Info 272 only triggers a display refresh; info 270 stores the player's alternate mount into
    // the station bundle, and every info code is then broadcast with its extra.
    if (mTritonPlayer == player) {
      if (info == 272) {
        updateExternalDisplay();
      } else if (info == 270 && mStation != null) {
        String alternateMount = mTritonPlayer.getAlternateMount();
        // This writes into the same bundle getStation returns and later broadcasts carry, so the
        // alternate mount becomes visible to all of them.
        mStation.putString("AlternateMount", alternateMount);
      }

      // Broadcast info
      Intent i = new Intent(ACTION_ON_PLAYER_INFO);
      i.putExtra(EXTRA_INFO, info);
      i.putExtra(EXTRA_INFO_EXTRA, extra);
      i.putExtra(EXTRA_PODCAST, mPodcast);
      i.putExtra(EXTRA_STATION, mStation);
      mLocalBroadcastManager.sendBroadcast(i);
    }
  }

  /** Start the playback */
  public void play() {
    // Playback starts before focus is requested; going to the foreground uses whatever
    // notification the builder currently holds.
    if (mTritonPlayer == null) {
      Log.w(TAG, "Can't start the playback without a valid source.");
    } else {
      mTritonPlayer.play();
      requestAudioFocus();
      startServiceForeground();
    }
  }

  /** Pause the playback */
  public void pause() {
    // Without a player, pause does nothing, including leaving the foreground state unchanged.
    if (mTritonPlayer != null) {
      mTritonPlayer.pause();
      stopServiceForeground();
    }
  }

  /** Toggle the playback (play or pause) */
  public void togglePlayback() {
    // States 200, 202, 205 and 206 start playback; every other state pauses. For example, a
    // connecting player in 201 is paused by a toggle.
    switch (mPlayerState) {
      case 200:
      case 202:
      case 205:
      case 206:
        play();
        break;

      default:
        pause();
        break;
    }
  }

  /** Get the playback state */
  public int getPlayerState() {
    return mPlayerState;
  }

  /** Release the player */
  private void releasePlayer() {
    // Settings are read only in debug mode for the log line; missing mount or URL become empty
    // strings so the message never shows "null".
    if (mTritonPlayer != null) {
      // Debug print
      if (Debug.isDebugMode()) {
        Bundle settings = mTritonPlayer.getSettings();
        String mount = settings.getString("station_mount");
        if (mount == null) {
          mount = "";
        }

        String streamUrl = settings.getString("stream_url");
        if (streamUrl == null) {
          streamUrl = "";
        }

        Log.d(TAG, "Releasing player: " + mount + streamUrl);
      }

      mTritonPlayer.release();
      mTritonPlayer = null;
    }
  }

  /** Check if the current source (set by {@link #setStation(Bundle)} or {@link #setPodcast(Bundle)} is valid */
  public boolean isSourceValid() {
    // A source counts as valid only if the player exists and has a non-empty mount or stream URL;
    // a station whose Mount is empty never creates a player, so it stays invalid and its
    // notification is held back.
    boolean isValid = false;

    if (mTritonPlayer != null) {
      Bundle settings = mTritonPlayer.getSettings();
      if (settings != null) {
        String mount = settings.getString("station_mount");
        String streamUrl = settings.getString("stream_url");
        isValid = !TextUtils.isEmpty(mount) || !TextUtils.isEmpty(streamUrl);
      }
    }

    return isValid;
  }

  /** Seek the playback one minute backward (to the past) */
  private void seekBackward() {
    if (mTritonPlayer != null) {
      // The player receives -60000, one minute backward.
      mTritonPlayer.seek(-SEEK_TIME);
    }
  }

  /** Seek the playback one minute forward (to the future) */
  public void seekForward() {
    if (mTritonPlayer != null) {
      mTritonPlayer.seek(SEEK_TIME);
    }
  }

  /** Seek to a position in the playback */
  private void seekTo(Intent intent) {
    if (mTritonPlayer != null) {
      // Integer.MAX_VALUE marks a missing EXTRA_POSITION, in which case no seek happens.
      int position = intent.getIntExtra(EXTRA_POSITION, Integer.MAX_VALUE);

      if (position != Integer.MAX_VALUE) {
        mTritonPlayer.seekTo(position);
      }
    }
  }

  /** Seek to a position in the playback */
  public void seekTo(int position) {
    if (mTritonPlayer != null) {
      mTritonPlayer.seekTo(position);
    }
  }

  /** Returns true if seek is supported for the current playback */
  public boolean isSeekable() {
    // False whenever no player exists, which also removes the seek buttons from every display.
    return mTritonPlayer != null && mTritonPlayer.isSeekable();
  }

  public int getDuration() {
    // -1 signals "no player"; updateExternalDisplay compares it with the cached duration, which
    // defaults to 0, so the first refresh always counts as a change.
    return mTritonPlayer == null ? -1 : mTritonPlayer.getDuration();
  }

  public int getPosition() {
    // Reported as 0 with no player, which is what MediaSession receives as the position.
    return mTritonPlayer == null ? 0 : mTritonPlayer.getPosition();
  }

  /** Get the previously set station */
  public Bundle getStation() {
    return mStation;
  }

  /** Get the api media (song/track/playlist) */
  public Bundle getMedia() {
    return mMedia;
  }

  /** Set the live station which is going to be played when the user call <code>play()</code> */
  public void setStation(Bundle station) {
    // Setting the station already in use is a no-op, keeping the current player and its
    // connection.
    if (!StationBundle.equals(mStation, station)) {
      releasePlayer();
      // Clearing media, bitmaps and the podcast before the display update prevents the new station
      // from showing the previous source's artwork or text.
      setMedia(null);
      // Only the station URL is reset here; setPodcast leaves it set, so a podcast chosen after a
      // station can fall back to that station's image URL.
      mStationBitmapUrl = null;
      mStationBitmap = null;
      mPodcast = null;

      mStation = station;
      updateExternalDisplay();
      downloadStationBitmap();

      // The player is only built when the station has a mount; otherwise mTritonPlayer stays null
      // after releasePlayer and play() just logs a warning, though the source-changed broadcast
      // still goes out.
      Bundle playerSettings = createStationPlayerSettings(station);

      String mount = playerSettings.getString("station_mount");
      if (!TextUtils.isEmpty(mount)) {
        Log.d(TAG, "Creating player for mount: " + mount);
        mTritonPlayer = new TritonPlayer(this, playerSettings);
        // The new player starts on the route already selected, since the router callback only
        // reports later changes.
        mTritonPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
        // Only station players get the cue-point listener; podcast players do not, so track
        // metadata arrives only for stations.
        mTritonPlayer.setOnCuePointReceivedListener(this);
        mTritonPlayer.setOnInfoListener(this);
        mTritonPlayer.setOnStateChangedListener(this);
      }

      // Broadcast that the source of the player changed
      Intent i = new Intent(ACTION_SOURCE_CHANGED);
      i.putExtra(EXTRA_STATION, mStation);
      mLocalBroadcastManager.sendBroadcast(i);
    }
  }

  /** Create a settings bundle to configure the TritonPlayer SDK */
  private static Bundle createStationPlayerSettings(Bundle station) {
    // Builds the key/value settings the TritonPlayer constructor reads; the station bundle's keys
    // are copied under the SDK's key names.
    Bundle playerSettings = new Bundle();

    // Targeting params
    HashMap<String, String> targetingParams = createStreamParams(station);
    // The targeting map is added only when at least one stream parameter exists.
    if (!targetingParams.isEmpty()) {
      playerSettings.putSerializable("targeting_params", targetingParams);
    }

    // Metadata (for lockscreen display)
    Bundle imageBundle = station.getBundle("Image");
    // May be null when no image variant fits, in which case the art URI entry is stored as null.
    String imageUrl = getBestImageUrl(imageBundle);

    Bundle metadata = new Bundle();
    metadata.putString(MediaMetadata.METADATA_KEY_ART_URI, imageUrl);
    metadata.putString(MediaMetadata.METADATA_KEY_TITLE, station.getString("DisplayName"));

    // Station settings
    playerSettings.putBoolean("targeting_location_tracking_enabled", true);
    playerSettings.putBundle("mediaItemMetadata", metadata);
    playerSettings.putString("station_broadcaster", station.getString("Broadcaster"));
    playerSettings.putString("station_mount", station.getString("Mount"));
    playerSettings.putString("station_name", station.getString("Id"));
    playerSettings.putString("transport", station.getString("Transport"));
    // A station without the DisableExoPlayer key yields false, as Bundle.getBoolean defaults to
    // false.
    playerSettings.putBoolean("ForceDisableExoPlayer", station.getBoolean("DisableExoPlayer"));

    return playerSettings;
  }

  /** Generate the params to send to the stream on TritonPlayer creation */
  private static HashMap<String, String> createStreamParams(Bundle station) {
    // Each entry is optional: for example TapBanners "x" and TapCsegid 12 give {banners=x,
    // csegid=12}, while a missing TapCsegid reads as -1 and is skipped; 0 would still be sent as
    // "0".
    HashMap<String, String> streamParams = new HashMap<>();

    // Add the optional station banners
    String tapBanners = station.getString("TapBanners");
    if (!TextUtils.isEmpty(tapBanners)) {
      streamParams.put("banners", tapBanners);
    }

    // Add the optional TAP Csegid
    int tapCsegid = station.getInt("TapCsegid", -1);
    if (tapCsegid != -1) {
      streamParams.put("csegid", String.valueOf(tapCsegid));
    }

    return streamParams;
  }

  /** Initialize the media enhancer objects */
  private void createMediaEnhancers() {
    // Both enhancers live for the whole service and are reused for every track; setMedia cancels
    // them rather than recreating them.
    mMediaEnhancer = new MediaEnhancer(this);
    mMediaEnhancer.setParserListener(mMediaEnhancerListener);

    mMediaImageEnhancer = new ImageEnhancer(this);
    mMediaImageEnhancer.setParserListener(mImageEnhancerListener);
  }

  /** Cancel/release the media enhancer */
  private void releaseMediaEnhancers() {
    // Downloads are cancelled here as well, so no download callback arrives after teardown starts.
    cancelDownload(mMediaBitmapDownloader);
    cancelDownload(mStationBitmapDownloader);

    if (mMediaEnhancer != null) {
      mMediaEnhancer.release();
    }

    if (mMediaImageEnhancer != null) {
      mMediaImageEnhancer.release();
    }
  }

  /** Set the api media for track / server side ad */
  private void setMedia(Bundle media) {
    // Cancelling first stops work for the previous track from completing against the new one, and
    // mMediaBitmap is cleared even when the new media is null.
    if (mMediaEnhancer != null) {
      mMediaEnhancer.cancel();
    }

    if (mMediaImageEnhancer != null) {
      mMediaImageEnhancer.cancel();
    }

    cancelDownload(mMediaBitmapDownloader);
    mMediaBitmap = null;

    // The display is not refreshed here; each caller (setStation, setPodcast, onCuePointReceived)
    // calls updateExternalDisplay itself afterwards.
    mMedia = media;

    if (mMedia != null) {
      // downloadMediaBitmap reads the Image bundle only while the cue type is "track"; otherwise
      // it clears the cover art.
      downloadMediaBitmap();
      enhanceMediaAsync();
    }
  }

  /** Enhance the api media meta data (track, album, artist, image) */
  private void enhanceMediaAsync() {
    // Enhancement runs only when the media has an NpeStaticUrl; createMedia adds one whenever
    // title and artist are both present.
    if (mMediaEnhancer != null && mMedia != null && mMedia.containsKey("NpeStaticUrl")) {
      mMediaEnhancer.setDataBundle(mMedia);
      mMediaEnhancer.parseAsync();
    }
  }

  /** Get the current/last received cue point data */
  public Bundle getCuePoint() {
    return mCuePoint;
  }

  @Override
  public void onCuePointReceived(MediaPlayer player, Bundle cuePoint) {
    // Callbacks from stale players are ignored, and a null cue point following another null is
    // skipped; a repeated non-null cue point is still processed.
    if (mTritonPlayer == player && (mCuePoint != null || cuePoint != null)) {
      mCuePointType = cuePoint == null ? null : cuePoint.getString("cue_type");
      mCuePoint = cuePoint;

      // Update the api media
      Bundle media = "track".equals(mCuePointType) ? createMedia(cuePoint) : null;
      // Non-track cue points set null media, which clears cover art and returns the display to
      // station name and description.
      setMedia(media);
      updateExternalDisplay();

      broadcastCuePointAction(ACTION_CUE_POINT_RECEIVED);
    }
  }

  /**
   * Shared by cue point and enhancement broadcasts; the cue point and media are sent as shallow
   * Bundle copies so receivers changing top-level keys do not alter the service's bundles.
   */
  private void broadcastCuePointAction(String action) {
    Intent i = new Intent(action);
    i.putExtra(EXTRA_CUE_POINT_TYPE, mCuePointType);
    i.putExtra(EXTRA_STATION, mStation);
    if (mCuePoint != null) {
      i.putExtra(EXTRA_CUE_POINT, new Bundle(mCuePoint));
    }

    if (mMedia != null) {
      i.putExtra(EXTRA_MEDIA, new Bundle(mMedia));
    }

    mLocalBroadcastManager.sendBroadcast(i);
  }

  /** Create a {@link MediaBundle} from a "track" cue point */
  public static Bundle createMedia(Bundle cuePoint) {
    // Fields missing from the cue point read as 0 or null and are omitted: e.g. cue_time_duration
    // 215000 is stored as Duration, while a missing one (0) leaves Duration out.
    Bundle media = new Bundle();

    {
      int duration = cuePoint.getInt("cue_time_duration");
      if (duration > 0) {
        media.putInt("Duration", duration);
      }
    }

    {
      long startTimestamp = cuePoint.getLong("cue_time_start");
      if (startTimestamp != 0) {
        media.putLong("Timestamp", startTimestamp);
      }
    }

    String title = cuePoint.getString("cue_title");
    if (!TextUtils.isEmpty(title)) {
      media.putString("Title", title);
    }

    String npeUrl = cuePoint.getString("track_nowplaying_url");
    if (npeUrl != null) {
      media.putString("NpeStaticUrl", npeUrl);
    }

    String artistName = cuePoint.getString("track_artist_name");
    if (!TextUtils.isEmpty(artistName)) {
      Bundle artist = new Bundle();
      artist.putString("Name", artistName);
      ArtistBundle.normalize(artist);
      media.putBundle("Artist", artist);
    }

    {
      // The album is only attached if at least one of genre, title, year or cover image was found.
      Bundle album = new Bundle();

      {
        String albumGenre = cuePoint.getString("track_genre");
        // The single genre string is wrapped in a one-element list because the album stores Genres
        // as a list.
        if (albumGenre != null && !albumGenre.isEmpty()) {
          ArrayList<String> genreList = new ArrayList<>();
          genreList.add(albumGenre);
          album.putStringArrayList("Genres", genreList);
        }
      }

      {
        String albumName = cuePoint.getString("track_album_name");
        if (!TextUtils.isEmpty(albumName)) {
          album.putString("Title", albumName);
        }
      }

      {
        int albumYear = cuePoint.getInt("track_album_year");
        if (albumYear != 0) {
          album.putInt("Year", albumYear);
        }
      }

      {
        // Album image
        String albumImageUrl = cuePoint.getString("track_cover_url");
        if (!TextUtils.isEmpty(albumImageUrl)) {
          // The cover URL becomes a one-variant Image bundle, the same form getBestImageUrl later
          // selects from.
          Bundle imageVariant = new Bundle();
          imageVariant.putString("Url", albumImageUrl);
          ImageVariantBundle.normalize(imageVariant);

          Bundle imageBundle = new Bundle();
          ImageBundle.addImageVariant(imageBundle, imageVariant);
          ImageBundle.normalize(imageBundle);
          album.putBundle("Image", imageBundle);
        }
      }

      if (!album.isEmpty()) {
        AlbumBundle.normalize(album);
        media.putBundle("Album", album);
      }
    }

    // If there is no npe url, create one
    if (npeUrl == null && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(artistName)) {
      // Without a now-playing URL but with both title and artist, a search URL is built;
      // URLEncoder turns spaces into '+', so artist "A B" becomes "A+B".
      String urlTitle = "";
      String urlArtist = "";

      try {
        urlTitle = URLEncoder.encode(title, "UTF-8");
        urlArtist = URLEncoder.encode(artistName, "UTF-8");
      } catch (UnsupportedEncodingException ignored) {
        urlTitle = "";
      }

      npeUrl = "http://itunes.apple.com/search?entity=musicArtist&limit=1&term=" + urlArtist + "&title=" + urlTitle;
      media.putString("NpeStaticUrl", npeUrl);
    }

    // Validate / normalize the data bundle
    MediaBundle.normalize(media);

    // Returns a new bundle every time, so setMedia always receives a fresh object even for an
    // identical cue point.
    return media;
  }

  /** Get a reference to the Podcast data bundle */
  public Bundle getPodcast() {
    return mPodcast;
  }

  /** Set the Podcast which going to be played when the user call {@link #play()} */
  public void setPodcast(Bundle podcast) {
    // Setting the same podcast again keeps the existing player; the station is cleared, but
    // mStationBitmap and mStationBitmapUrl from an earlier station are kept as fallback artwork.
    if (!FeedItemBundle.equals(mPodcast, podcast)) {
      releasePlayer();
      setMedia(null);

      mStation = null;
      mPodcast = podcast;
      updateExternalDisplay();
      // Podcast artwork goes through the cover-art downloader into mMediaBitmap, which
      // updateExternalDisplay prefers because preferCoverArt stays true when there is no station.
      downloadPodcastBitmap();

      Bundle playerSettings = createStreamPlayerSettings(podcast);
      String streamUrl = playerSettings.getString("stream_url");

      // The player is built only when MediaUrl is non-empty; podcast players do not register a
      // cue-point listener.
      if (!TextUtils.isEmpty(streamUrl)) {
        Log.d(TAG, "Creating player for stream: " + streamUrl);
        mTritonPlayer = new TritonPlayer(this, playerSettings);
        mTritonPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
        mTritonPlayer.setOnInfoListener(this);
        mTritonPlayer.setOnStateChangedListener(this);
      }

      // Broadcast that the source of the player changed
      Intent i = new Intent(ACTION_SOURCE_CHANGED);
      i.putExtra(EXTRA_PODCAST, mPodcast);
      mLocalBroadcastManager.sendBroadcast(i);
    }
  }

  /** Create a settings bundle to configure the TritonPlayer SDK */
  private Bundle createStreamPlayerSettings(Bundle podcast) {
    // Falls back to the last station's image URL when the podcast has no usable image.
    Bundle imageBundle = podcast.getBundle("Image");
    String imageUrl = getBestImageUrl(imageBundle);
    if (imageUrl == null) {
      imageUrl = mStationBitmapUrl;
    }

    // Metadata (for lockscreen display)
    Bundle metadata = new Bundle();
    metadata.putString(MediaMetadata.METADATA_KEY_ART_URI, imageUrl);
    metadata.putString(MediaMetadata.METADATA_KEY_TITLE, podcast.getString("Title"));

    // A missing or non-positive Duration is left out; otherwise the int is stored as a long, the
    // type the duration metadata key uses.
    int duration = podcast.getInt("Duration");
    if (duration > 0) {
      metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
    }

    // Stream settings
    Bundle playerSettings = new Bundle();
    playerSettings.putBundle("mediaItemMetadata", metadata);
    playerSettings.putString("stream_url", podcast.getString("MediaUrl"));
    playerSettings.putString("mime_type", podcast.getString("MimeType"));

    return playerSettings;
  }

  /** Prepare the pending intents forwarded to the system by the OS */
  private void initPendingIntents() {
    // Launcher pending intent
    Intent launcherIntent = ApplicationUtil.createLauncherActivityIntent(this);
    // All service intents share request code 1; they still yield separate PendingIntents because
    // their actions differ.
    mLauncherPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Play pending intent
    Intent playIntent = new Intent(this, PlayerService.class);
    playIntent.setAction(ACTION_PLAY);
    mPlayPendingIntent = PendingIntent.getService(this, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Pause pending intent
    Intent pauseIntent = new Intent(this, PlayerService.class);
    pauseIntent.setAction(ACTION_PAUSE);
    mPausePendingIntent = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Play/Pause pending intent
    Intent togglePlayback = new Intent(this, PlayerService.class);
    togglePlayback.setAction(ACTION_TOGGLE_PLAYBACK);
    mTogglePlaybackPendingIntent = PendingIntent.getService(this, 1, togglePlayback, PendingIntent.FLAG_UPDATE_CURRENT);

    // Seek backward pending intent
    Intent seekBackward = new Intent(this, PlayerService.class);
    seekBackward.setAction(ACTION_SEEK_BACKWARD);
    // The seek intents use flags 0, while play, pause and toggle use FLAG_UPDATE_CURRENT.
    mSeekBackwardPendingIntent = PendingIntent.getService(this, 1, seekBackward, 0);

    // Seek forward pending intent
    Intent seekForward = new Intent(this, PlayerService.class);
    seekForward.setAction(ACTION_SEEK_FORWARD);
    mSeekForwardPendingIntent = PendingIntent.getService(this, 1, seekForward, 0);
  }

  /** Attempt to get audio focus */
  private void requestAudioFocus() {
    // Only an immediate grant is handled here; calling onAudioFocusChange directly reuses the gain
    // path instead of duplicating it.
    int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      this.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    }
  }

  /** Abandon the native audio focus */
  private void giveUpAudioFocus() {
    // Clearing the resume flag first prevents a later gain from restarting playback once focus was
    // given up on purpose.
    mPlayOnAudioFocusGain = false;
    mAudioManager.abandonAudioFocus(this);
  }

  @Override
  public void onAudioFocusChange(int focus) {
    // Transient losses only lower the volume and leave the player running; a permanent loss pauses
    // and remembers whether to resume.
    switch (focus) {
      case AudioManager.AUDIOFOCUS_GAIN:
        Log.i(TAG, "Audio focus gain");

        // Have media buttons priority
        registerMediaButtons();

        // Resume playback or restore volume
        setVolume(1.0f);
        if (mPlayOnAudioFocusGain) {
          mPlayOnAudioFocusGain = false;
          play();
        }
        break;

      case AudioManager.AUDIOFOCUS_LOSS:
        Log.i(TAG, "Audio focus lost");
        int playbackState = getPlayerState();
        // Resumes on the next gain only if the player was in 201 or 203 (connecting or playing per
        // playerToPlaybackState) when focus was lost.
        mPlayOnAudioFocusGain = playbackState == 201 || playbackState == 203;

        // Stop playback
        pause();
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        Log.i(TAG, "Audio focus lost transient");
        // Muting instead of pausing keeps a live stream connected during a short interruption.
        setVolume(0);
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        Log.i(TAG, "Audio focus lost transient can duck");
        setVolume(0.2f);
        break;
    }
  }

  /** Changer the player volume. (between 0 and 1) */
  private void setVolume(float volume) {
    // Ignored with no player, so volume set before a source exists is not carried over to the new
    // player.
    if (mTritonPlayer != null) {
      mTritonPlayer.setVolume(volume);
    }
  }

  /** Is the service allowed to run in the foreground (true for API > 21) */
  private static boolean isForegroundServiceEnabled() {
    // Strictly greater than LOLLIPOP, so API 21 and below never call startForeground or
    // stopForeground.
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
  }

  /** Notify the system that the service runs in the foreground */
  private void startServiceForeground() {
    if (isForegroundServiceEnabled()) {
      // Uses mNotificationBuilder, which exists only on the Lollipop-and-up notification path that
      // this version check always implies.
      startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
    }
  }

  /** Notify the system that the service do not run in the foreground (called when the player is paused, the service does not have to show up in the status bar */
  private void stopServiceForeground() {
    if (isForegroundServiceEnabled()) {
      stopForeground(false); // false -> do not remove the notification
    }
  }

  /** Init the application widget (AppWidget), notifications and RemoteControlClient */
  private void initExternalDisplay() {
    // The notification init reads mMediaSession and the pending intents, so this must run after
    // both exist.
    initAppWidget();
    initNotifications();
    initRemoteControl();
  }

  /** Release the application widget (AppWidget), notifications and RemoteControlClient */
  private void releaseExternalDisplay() {
    releaseAppWidget();
    releaseNotifications();
    releaseRemoteControl();
  }

  /** Update the application widget (AppWidget), notifications, RemoteControlClient, MediaSession and MetadataIntent */
  private void updateExternalDisplay() {
    // Get data
    boolean preferCoverArt = true;
    String text0 = null;
    String text1 = null;

    if (mStation != null) {
      // A station missing ShowCoverArtInPlayerCtrl reads false and shows station artwork; without
      // a station, preferCoverArt stays true.
      preferCoverArt = mStation.getBoolean("ShowCoverArtInPlayerCtrl");

      // Show now playing data
      if (mPlayerState == 203 && mMedia != null && "track".equals(mCuePointType)) {
        // Track text is shown only while the player is in 203 and the current cue point is a
        // track.
        text0 = mMedia.getString("Title");
        text1 = MediaBundle.getArtistName(mMedia);
      }

      // No now playing data were available, show the station name or description instead
      if (TextUtils.isEmpty(text0) && TextUtils.isEmpty(text1)) {
        // Example: a station in state 201 with no track shows its DisplayName over the
        // "connecting" string; in any other state the Description is shown instead.
        text0 = mStation.getString("DisplayName");
        if (mPlayerState == 201) {
          text1 = getResources().getString(R.string.tritonApp_player_connecting);
        } else {
          text1 = mStation.getString("Description");
        }
      }
    } else if (mPodcast != null) {
      text0 = mPodcast.getString("Title");
      text1 = mPodcast.getString("FeedTitle");
    } else {
      text0 = ApplicationUtil.getName(PlayerService.this);
      text1 = null;
    }

    // Falls back from cover art to station art to the app icon, so a large bitmap is always
    // supplied.
    Bitmap largeBitmap = preferCoverArt ? mMediaBitmap : mStationBitmap;
    if (largeBitmap == null) {
      largeBitmap = mStationBitmap;
    }

    if (largeBitmap == null) {
      largeBitmap = ApplicationUtil.getIconBitmap(PlayerService.this);
    }

    // The status-bar icon signals an active sleep timer.
    int smallIcon = mSleepEnabled ? R.drawable.tritonapp_ic_status_sleep : R.drawable.tritonapp_ic_status_playing;

    // Update the data in the bundle
    boolean changed = false;

    // Update playback state
    boolean isSeekable = isSeekable();
    // mDisplayInfo starts empty, so its state reads 0 and the first call (state 204) always
    // refreshes the player-state views.
    if (getDisplayedPlayerState() != mPlayerState || isDisplayedSeekable() != isSeekable) {
      mDisplayInfo.putBoolean("seekable", isSeekable);
      // Stored before the update calls below because they read button_icon and player_state back
      // from mDisplayInfo rather than taking arguments.
      mDisplayInfo.putInt("button_icon", getPlaybackIcon(mPlayerState));
      mDisplayInfo.putInt("player_state", mPlayerState);

      updateAppWidgetPlayerState();
      updateNotificationPlayerState();
      updateRemoteControlPlayerState();
      changed = true;
    }

    // Update bitmap
    if (getDisplayedLargeBitmap() != largeBitmap) {
      // Bitmaps are compared by reference, so a newly decoded bitmap with identical pixels still
      // counts as a change and is rescaled.
      mDisplayInfo.putParcelable("large_bitmap", largeBitmap);

      updateAppWidgetLargeBitmap();
      updateNotificationLargeBitmap();
      updateRemoteControlLargeBitmap();
      changed = true;
    }

    // Application icon
    if (getDisplayedSmallIcon() != smallIcon) {
      mDisplayInfo.putInt("small_icon", smallIcon);

      updateNotificationSmallIcon();
      changed = true;
    }

    // Update text 0
    if (!TextUtils.equals(getDisplayedText0(), text0)) {
      mDisplayInfo.putString("text0", text0);

      updateAppWidgetText0();
      updateNotificationText0();
      updateRemoteControlText0();
      changed = true;
    }

    // Update text 1
    if (!TextUtils.equals(getDisplayedText1(), text1)) {
      mDisplayInfo.putString("text1", text1);

      updateAppWidgetText1();
      updateNotificationText1();
      updateRemoteControlText1();
      changed = true;
    }

    // Update duration
    int duration = getDuration();
    // Duration has no view-specific updater; it only reaches MediaSession and listeners through
    // the apply step and the broadcast.
    if (getDisplayedDuration() != duration) {
      mDisplayInfo.putInt("duration", duration);
      changed = true;
    }

    // Update remote interfaces if something changed
    if (changed) {
      // Nothing is pushed unless a cached value changed, so repeated calls with the same data cost
      // only the comparisons.
      applyAppWidgetChanges();
      applyNotificationChanges();
      applyRemoteControlChanges();
      applyMediaSessionUiChanges();
      applyMetadataIntentChanges();

      // Broadcast the info change
      Intent i = new Intent(ACTION_DISPLAY_INFO_CHANGED);
      // The extra is the same bundle getDisplayedInfo returns and that later refreshes keep
      // changing.
      i.putExtra(EXTRA_INFO, mDisplayInfo);
      mLocalBroadcastManager.sendBroadcast(i);
    }
  }

  /** Get a bundle containing the metadata being displayed in the notifications, lockscreen, app widget, etc */
  public Bundle getDisplayedInfo() {
    // Returns the live cache, which later refreshes keep changing, not a snapshot.
    return mDisplayInfo;
  }

  private int getDisplayedDuration() {
    // Missing keys read as 0, null or false; the comparisons in updateExternalDisplay depend on
    // these defaults before the first refresh.
    return mDisplayInfo.getInt("duration");
  }

  private Bitmap getDisplayedLargeBitmap() {
    return (Bitmap) mDisplayInfo.getParcelable("large_bitmap");
  }

  private int getDisplayedPlayerState() {
    return mDisplayInfo.getInt("player_state");
  }

  private boolean isDisplayedSeekable() {
    return mDisplayInfo.getBoolean("seekable");
  }

  private int getDisplayedSmallIcon() {
    return mDisplayInfo.getInt("small_icon");
  }

  private String getDisplayedText0() {
    return mDisplayInfo.getString("text0");
  }

  private String getDisplayedText1() {
    return mDisplayInfo.getString("text1");
  }

  /** Get the playback icon (play/pause/stop) according to the playback state */
  private int getPlaybackIcon(int playbackState) {
    // While connecting or playing, seekable playback shows pause and non-seekable (live) playback
    // shows stop; all other states show play.
    switch (playbackState) {
      case 201:
      case 203:
        if (mTritonPlayer != null && mTritonPlayer.isSeekable()) {
          return R.drawable.tritonapp_ic_media_pause;
        } else {
          return R.drawable.tritonapp_ic_media_stop;
        }

      default:
        return R.drawable.tritonapp_ic_media_play;
    }
  }

  /** Get the best image for the device from the image bundle */
  private static String getBestImageUrl(Bundle imageBundle) {
    // Returns null when no variant is chosen, which every caller treats as "no image".
    Bundle imageVariant = ImageBundle.getImageVariantFromWidth(imageBundle, IMAGE_DOWNLOAD_SIZE);
    return imageVariant == null ? null : imageVariant.getString("Url");
  }

  /** Is the given url is currently being downloaded with the given downloader? */
  private boolean isDownloading(BitmapDownloader downloader, String url) {
    // A null URL never counts as an ongoing download, nor does a cancelled one.
    return downloader != null && !downloader.isCancelled() && url != null && TextUtils.equals(url, downloader.getUrl());
  }

  private void cancelDownload(BitmapDownloader downloader) {
    // Cancels with interruption but leaves the field set; the downloader's cancel callback clears
    // it only if it still holds the cancelled download.
    if (downloader != null) {
      downloader.cancel(true);
    }
  }

  private void downloadStationBitmap() {
    // The URL is re-derived on every call, so an unchanged URL with a download already running is
    // left alone instead of restarting.
    if (mStation != null) {
      Bundle imageBundle = mStation.getBundle("Image");
      mStationBitmapUrl = getBestImageUrl(imageBundle);

      // Already downloading this url?
      if (!this.isDownloading(mStationBitmapDownloader, mStationBitmapUrl)) {
        // Cancel any existing download and start a new one
        cancelDownload(mStationBitmapDownloader);

        // With no URL any existing station bitmap is dropped, and the display refreshed only if
        // one was actually shown.
        if (mStationBitmapUrl == null) {
          Log.d(TAG, "No station bitmap URL");
          if (mStationBitmap != null) {
            mStationBitmap = null;
            updateExternalDisplay();
          }
        } else {
          // A missing HttpCacheMaxAge reads as 0 from Bundle.getLong.
          mStationBitmapDownloader = new SquareBitmapDownloader(mStationBitmapDownloadListener, imageBundle.getLong("HttpCacheMaxAge"));
          BitmapDownloader.execute(mStationBitmapDownloader, mStationBitmapUrl);
        }
      }
    }
  }

  private void downloadMediaBitmap() {
    // For non-track media the bundle stays null, which clears the cover art through the null-URL
    // path.
    Bundle imageBundle = null;
    if (mMedia != null && "track".equals(mCuePointType)) {
      imageBundle = mMedia.getBundle("Image");
    }

    downloadMediaBitmap(imageBundle);
  }

  private void downloadPodcastBitmap() {
    // Reuses the cover-art path, so podcast artwork and track cover art share a downloader and
    // replace each other.
    Bundle imageBundle = null;
    if (mPodcast != null) {
      imageBundle = mPodcast.getBundle("Image");
    }

    downloadMediaBitmap(imageBundle);
  }

  private void downloadMediaBitmap(Bundle imageBundle) {
    // Identical URL in progress means nothing happens; any other URL, including null, cancels the
    // running download first.
    String url = getBestImageUrl(imageBundle);

    // Already downloading this url?
    if (!isDownloading(mMediaBitmapDownloader, url)) {
      // Cancel any existing download and start a new one
      cancelDownload(mMediaBitmapDownloader);

      if (url == null) {
        if (mMediaBitmap != null) {
          mMediaBitmap = null;
          updateExternalDisplay();
        }
      } else {
        mMediaBitmapDownloader = new SquareBitmapDownloader(mMediaBitmapDownloadListener, imageBundle.getLong("HttpCacheMaxAge"));
        // Cover art is decoded at about IMAGE_DOWNLOAD_SIZE square, while station art is fetched
        // without a sampled size.
        mMediaBitmapDownloader.setSampledSize(IMAGE_DOWNLOAD_SIZE, IMAGE_DOWNLOAD_SIZE);
        BitmapDownloader.execute(mMediaBitmapDownloader, url);
      }
    }
  }

  /** Is the MediaSession is able to run on this version of Android (Lollipop and up) */
  private static boolean isMediaSessionEnabled() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /** Prepare the media session interface (called MediaSession for Lollipop and up) */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void initMediaSession() {
    if (isMediaSessionEnabled()) {
      // Init the playback state
      mMediaSessionStateBuilder = new PlaybackState.Builder();
      // Starts with STATE_NONE and position -1 until the first display refresh sets real values.
      mMediaSessionStateBuilder.setState(PlaybackState.STATE_NONE, -1, 1.0f);

      mMediaSession = new MediaSession(getApplicationContext(), TAG);
      // The session is made active at creation, before any source exists, and stays active until
      // release.
      mMediaSession.setActive(true);
      mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
      // The session has no separate stop: stop pauses, and rewind and fast-forward use the fixed
      // one-minute seeks.
      mMediaSession.setCallback(new MediaSession.Callback() {
        @Override
        public void onPlay() {
          play();
        }

        @Override
        public void onPause() {
          pause();
        }

        @Override
        public void onStop() {
          pause();
        }

        @Override
        public void onRewind() {
          seekBackward();
        }

        @Override
        public void onFastForward() {
          seekForward();
        }

        @Override
        public void onSeekTo(long position) {
          // The long position is narrowed to int, the type the player's seekTo takes.
          seekTo((int) position);
        }
      });
    }
  }

  private void releaseMediaSession() {
    // Guarded by the same version check as initMediaSession, so mMediaSession is never null when
    // released.
    if (isMediaSessionEnabled()) {
      mMediaSession.release();
    }
  }

  private void applyMediaSessionUiChanges() {
    // Built from scratch on each call; only PAUSE, PLAY and STOP are always advertised.
    if (isMediaSessionEnabled()) {
      MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
      long playbackActions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP;

      if (mStation != null) {
        // For tracks the real artist, title and album go to the session; otherwise it reuses the
        // same text as the notification.
        if (mPlayerState == 203 && mMedia != null && "track".equals(mCuePointType)) {
          // Artist and track title
          metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, MediaBundle.getArtistName(mMedia));
          metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, mMedia.getString("Title"));

          // Album title
          Bundle album = mMedia.getBundle("Album");
          if (album != null) {
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, album.getString("Title"));
          }
        } else {
          // Station name and description
          metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, getDisplayedText0());
          metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, getDisplayedText1());
        }
      } else if (mPodcast != null) {
        // With no player this is -1, and it is still written to the duration key.
        long duration = getDuration();
        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, mPodcast.getString("FeedTitle"));
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, mPodcast.getString("Title"));

        long timestamp = mPodcast.getLong("Timestamp");
        if (timestamp > 0) {
          // Only positive timestamps are written, formatted with RFC3339_FORMAT into the date key.
          mDate.setTime(timestamp);
          metadataBuilder.putString(MediaMetadata.METADATA_KEY_DATE, RFC3339_FORMAT.format(mDate));
        }
      } else {
        // App name and description
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, getDisplayedText0());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, getDisplayedText1());
      }

      // Add playback seek support
      if (isDisplayedSeekable()) {
        playbackActions |= PlaybackState.ACTION_SEEK_TO;
        playbackActions |= PlaybackState.ACTION_FAST_FORWARD;
        playbackActions |= PlaybackState.ACTION_REWIND;
      }

      int playbackState = playerToPlaybackState(mPlayerState);
      int position = getPosition();

      mMediaSessionStateBuilder.setActions(playbackActions);
      mMediaSessionStateBuilder.setState(playbackState, position, 1.0f);
      // The artwork is the same cached bitmap as the notification and widget, not a rescaled copy.
      metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, getDisplayedLargeBitmap());

      // Apply changes
      mMediaSession.setMetadata(metadataBuilder.build());
      mMediaSession.setPlaybackState(mMediaSessionStateBuilder.build());
    }
  }

  /** Convert a player state into a MediaSession state (PlaybackState.STATE_xxxx) */
  private static int playerToPlaybackState(int playerState) {
    // Unknown states fail an assertion but still return STATE_NONE so the session keeps a valid
    // state.
    int playbackState;
    switch (playerState) {
      case 200:
      case 206:
        playbackState = PlaybackState.STATE_PAUSED;
        break;

      case 201:
        playbackState = PlaybackState.STATE_CONNECTING;
        break;

      case 202:
        playbackState = PlaybackState.STATE_ERROR;
        break;

      case 203:
        playbackState = PlaybackState.STATE_PLAYING;
        break;

      case 204:
        playbackState = PlaybackState.STATE_NONE;
        break;

      case 205:
        playbackState = PlaybackState.STATE_STOPPED;
        break;

      default:
        playbackState = PlaybackState.STATE_NONE;
        Assert.failUnhandledValue(TAG, playerState);
        break;
    }

    return playbackState;
  }

  /** Update the "item changed" intent sent to the metadata listeners */
  private void applyMetadataIntentChanges() {
    // Clear previous data
    mMetadataIntentBundle.remove("track");
    mMetadataIntentBundle.remove("artist");
    mMetadataIntentBundle.remove("album");
    mMetadataIntentBundle.remove("duration");

    // Track fields are only filled for a station with a track cue point; the removals above ensure
    // a podcast or non-track cue sends none of them.
    if (mStation != null && mMedia != null && "track".equals(mCuePointType)) {
      mMetadataIntentBundle.putString("track", mMedia.getString("Title"));
      mMetadataIntentBundle.putString("artist", MediaBundle.getArtistName(mMedia));
      mMetadataIntentBundle.putString("album", MediaBundle.getAlbumTitle(mMedia));

      // -1 marks a missing Duration; a present value is written as a long.
      int duration = mMedia.getInt("Duration", -1);
      if (duration != -1) {
        mMetadataIntentBundle.putLong("duration", duration);
      }
    }

    // "playing" is true only in state 203, so connecting (201) is reported as not playing.
    mMetadataIntentBundle.putBoolean("playing", getPlayerState() == 203);
    mMetadataIntentBundle.putString("scrobbling_source", getPackageName());

    // The same intent and bundle are reused for every broadcast; the extras are replaced, so the
    // keys removed above are not sent again.
    mMetadataIntent.replaceExtras(mMetadataIntentBundle);
    sendBroadcast(mMetadataIntent);
  }

  private void initMediaRouter() {
    // Registered only for routes matching the SDK's remote-playback selector.
    mMediaRouter = MediaRouter.getInstance(getApplicationContext());
    mMediaRouter.addCallback(PlayerUtil.createRemotePlaybackRouteSelector(), mMediaRouterCallback);
  }

  private void releaseMediaRouter() {
    mMediaRouter.removeCallback(mMediaRouterCallback);
  }

  /** Returns true if the device runs Lollipop or up (API21) which supports Notification.MediaStyle */
  private static boolean isMediaNotificationEnabled() {
    // Lollipop and up use the framework MediaStyle notification tied to the MediaSession.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /** Returns true if the device runs an old version of Android which supports the (restricted) notification feature */
  private static boolean isNotificationCompatImageEnabled() {
    // ICS through KitKat also get a scaled large image; older versions use NotificationCompat
    // without scaling.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
  }

  /** Initialize the Notification or NotificationCompat objects */
  private void initNotifications() {
    // Actions are built once here; the builders are rebuilt on each state change in
    // updateNotificationPlayerState.
    Resources res = getResources();

    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (isMediaNotificationEnabled()) {
      // Init media style notification
      mNotificationMediaStyle = new Notification.MediaStyle().setMediaSession(mMediaSession.getSessionToken());

      // Both the stop and pause actions fire the pause intent; they differ only in icon and label.
      mNotificationActionPause = new Notification.Action.Builder(R.drawable.tritonapp_ic_media_pause, res.getString(R.string.tritonApp_player_pause), mPausePendingIntent).build();
      mNotificationActionPlay = new Notification.Action.Builder(R.drawable.tritonapp_ic_media_play, res.getString(R.string.tritonApp_player_play), mPlayPendingIntent).build();
      mNotificationActionStop = new Notification.Action.Builder(R.drawable.tritonapp_ic_media_stop, res.getString(R.string.tritonApp_player_stop), mPausePendingIntent).build();

      mNotificationActionSeekBwd = new Notification.Action.Builder(R.drawable.tritonapp_ic_media_seek_backward, res.getString(R.string.tritonApp_player_seek_backward), mSeekBackwardPendingIntent).build();
      mNotificationActionSeekFwd = new Notification.Action.Builder(R.drawable.tritonapp_ic_media_seek_forward, res.getString(R.string.tritonApp_player_seek_forward), mSeekForwardPendingIntent).build();

      // Init the Notification.Builder
      mNotificationBuilder = new Notification.Builder(this);

      // Set the launcher intent
      mNotificationBuilder.setContentIntent(mLauncherPendingIntent);
    } else  // Notification Compat
    {
      // Get the large icon size
      if (isNotificationCompatImageEnabled()) {
        // Replaces the 96-pixel default with the system large-icon width for the scale task.
        mNotificationLargeBitmapSize = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
      }

      // Init notification compat actions
      mNotificationCompatActionPause = new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_pause, res.getString(R.string.tritonApp_player_pause), mPausePendingIntent).build();
      mNotificationCompatActionPlay = new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_play, res.getString(R.string.tritonApp_player_play), mPlayPendingIntent).build();
      mNotificationCompatActionStop = new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_stop, res.getString(R.string.tritonApp_player_stop), mPausePendingIntent).build();

      mNotificationCompatActionSeekBwd = new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_seek_backward, res.getString(R.string.tritonApp_player_seek_backward), mSeekBackwardPendingIntent).build();
      mNotificationCompatActionSeekFwd = new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_seek_forward, res.getString(R.string.tritonApp_player_seek_forward), mSeekForwardPendingIntent).build();

      // Init the NotificationCompat.Builder
      mNotificationCompatBuilder = new NotificationCompat.Builder(this);

      // Set the launcher intent
      mNotificationCompatBuilder.setContentIntent(mLauncherPendingIntent);
    }
  }

  /** Release the notifications */
  private void releaseNotifications() {
    // Cancelling the notification also clears what startForeground showed, since both use
    // NOTIFICATION_ID.
    cancelNotificationScaleBitmapTask();

    if (mNotificationManager != null) {
      mNotificationManager.cancel(NOTIFICATION_ID);
    }
  }

  /** Apply changes to the Notification or NotificationCompat objects */
  private void applyNotificationChanges() {
    // No notification is posted until the source has a mount or stream URL, so a failed setStation
    // or setPodcast never shows one.
    if (isSourceValid() && mNotificationManager != null) {
      if (isMediaNotificationEnabled()) {
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
      } else {
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationCompatBuilder.build());
      }
    }
  }

  /** Update the Notification or NotificationCompat objects to reflect changes in the playback, called when the playback state is changed */
  private void updateNotificationPlayerState() {
    // A fresh builder is created on each state change so the action list is rebuilt from nothing
    // rather than added to.
    boolean isSeekable = isDisplayedSeekable();

    if (isMediaNotificationEnabled()) {
      // Compact view
      if (isSeekable) {
        // Compact-view indexes follow addAction order below: seek back at 0, play/pause at 1, seek
        // forward at 2. Without seeking, play/pause is the only action, at 0.
        mNotificationMediaStyle.setShowActionsInCompactView(0, 1, 2); // Show Seek bwd | Play/Pause | Seek fwd actions
      } else {
        mNotificationMediaStyle.setShowActionsInCompactView(0); // Show Play/Pause
      }

      // Init the Notification.Builder
      mNotificationBuilder = new Notification.Builder(this);

      // Set the intent
      mNotificationBuilder.setContentIntent(mLauncherPendingIntent);

      // Hide the notification time
      mNotificationBuilder.setShowWhen(false);

      // Set the media style
      mNotificationBuilder.setStyle(mNotificationMediaStyle);

      // Show on lockscreen
      mNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

      // Add backward button
      if (isSeekable) {
        mNotificationBuilder.addAction(mNotificationActionSeekBwd);
      }

      // Add the play button
      int playbackIcon = mDisplayInfo.getInt("button_icon");
      // Playing (stop or pause icon) makes the notification ongoing so it cannot be swiped away;
      // the play icon makes it dismissible.
      if (playbackIcon == R.drawable.tritonapp_ic_media_stop) {
        mNotificationBuilder.addAction(mNotificationActionStop);
        mNotificationBuilder.setOngoing(true);
      } else if (playbackIcon == R.drawable.tritonapp_ic_media_pause) {
        mNotificationBuilder.addAction(mNotificationActionPause);
        mNotificationBuilder.setOngoing(true);
      } else {
        mNotificationBuilder.addAction(mNotificationActionPlay);
        mNotificationBuilder.setOngoing(false);
      }

      // Forward button
      if (isSeekable) {
        mNotificationBuilder.addAction(mNotificationActionSeekFwd);
      }

      // Announce the connecting state with a ticker
      if (getDisplayedPlayerState() == 201) {
        // The ticker uses the cached state, which the caller stored before this method ran.
        mNotificationBuilder.setTicker(getResources().getString(R.string.tritonApp_player_connecting));
      }

      // Set the large icon
      mNotificationBuilder.setLargeIcon(getDisplayedLargeBitmap());
    } else  // NotificationCompat
    {
      // Init the NotificationCompat.Builder
      mNotificationCompatBuilder = new NotificationCompat.Builder(this);

      // Set the intent
      mNotificationCompatBuilder.setContentIntent(mLauncherPendingIntent);

      // Hide the notification time
      mNotificationCompatBuilder.setShowWhen(false);

      // Set the media category
      mNotificationCompatBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

      // Show on lockscreen
      mNotificationCompatBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // Add backward button
      if (isSeekable) {
        mNotificationCompatBuilder.addAction(mNotificationCompatActionSeekBwd);
      }

      // Add the play button
      int playbackIcon = mDisplayInfo.getInt("button_icon");

      if (playbackIcon == R.drawable.tritonapp_ic_media_stop) {
        mNotificationCompatBuilder.addAction(mNotificationCompatActionStop);
        mNotificationCompatBuilder.setOngoing(true);
      } else if (playbackIcon == R.drawable.tritonapp_ic_media_pause) {
        mNotificationCompatBuilder.addAction(mNotificationCompatActionPause);
        mNotificationCompatBuilder.setOngoing(true);
      } else {
        mNotificationCompatBuilder.addAction(mNotificationCompatActionPlay);
        mNotificationCompatBuilder.setOngoing(false);
      }

      // Forward button
      if (isSeekable) {
        mNotificationCompatBuilder.addAction(mNotificationCompatActionSeekFwd);
      }

      // Announce the connecting state with a ticker
      if (getDisplayedPlayerState() == 201) {
        mNotificationCompatBuilder.setTicker(getResources().getString(R.string.tritonApp_player_connecting));
      }

      // Use the scaled bitmap if one is available
      if (mNotificationCompatScaledBitmap == null) {
        // The compat large icon keeps the last scaled bitmap; only before the first scale does it
        // fall back to the unscaled display bitmap.
        mNotificationCompatScaledBitmap = getDisplayedLargeBitmap();
      }

      // Set the large icon
      mNotificationCompatBuilder.setLargeIcon(mNotificationCompatScaledBitmap);
    }

    // Icon
    updateNotificationSmallIcon();

    // Text
    updateNotificationText0();
    // The new builder lacks icon and text, so they are copied back here; updateExternalDisplay
    // would not reapply them when only the state changed.
    updateNotificationText1();
  }

  /** Update the notification large image */
  private void updateNotificationLargeBitmap() {
    if (isMediaNotificationEnabled()) {
      // The Lollipop path uses the bitmap unscaled, leaving sizing to the system.
      mNotificationBuilder.setLargeIcon(getDisplayedLargeBitmap());
    } else if (isNotificationCompatImageEnabled()) {
      // The compat image is scaled asynchronously; the result reaches the builder through
      // mNotificationBitmapScaleListener.
      cancelNotificationScaleBitmapTask();

      mNotificationScaleBitmapTask = new BitmapUtil.ScaleBitmapTask(mNotificationBitmapScaleListener, mNotificationLargeBitmapSize, mNotificationLargeBitmapSize);
      mNotificationScaleBitmapTask.execute(getDisplayedLargeBitmap());
    }
  }

  /** Update the notification status bar icon */
  private void updateNotificationSmallIcon() {
    if (isMediaNotificationEnabled()) {
      // Both builders take the icon from mDisplayInfo, so this must run after
      // updateExternalDisplay stores small_icon.
      mNotificationBuilder.setSmallIcon(getDisplayedSmallIcon());
    } else {
      mNotificationCompatBuilder.setSmallIcon(getDisplayedSmallIcon());
    }
  }

  /** Update the notification text 0 (top) */
  private void updateNotificationText0() {
    if (isMediaNotificationEnabled()) {
      mNotificationBuilder.setContentTitle(getDisplayedText0());
    } else {
      mNotificationCompatBuilder.setContentTitle(getDisplayedText0());
    }
  }

  /** Update the notification text 1 (bottom) */
  private void updateNotificationText1() {
    if (isMediaNotificationEnabled()) {
      mNotificationBuilder.setContentText(getDisplayedText1());
    } else {
      mNotificationCompatBuilder.setContentText(getDisplayedText1());
    }
  }

  /** Cancel the bitmap scale task */
  private void cancelNotificationScaleBitmapTask() {
    // Only the ICS to KitKat path ever creates this task, so other versions skip it.
    if (isNotificationCompatImageEnabled() && mNotificationScaleBitmapTask != null) {
      mNotificationScaleBitmapTask.cancel(true);
      mNotificationScaleBitmapTask = null;
    }
  }

  private void initAppWidget() {
    // Pixel size the widget image is scaled to before being placed in the RemoteViews.
    mAppWidgetLargeImageSize = getResources().getDimensionPixelSize(R.dimen.tritonApp_appWidget_image_size);

    // Get the widget manager
    mAppWidgetManager = AppWidgetManager.getInstance(this);

    // Get a reference to the widget to be updated
    mAppWidgetComponent = new ComponentName(this, AppWidgetProvider.class);

    // Create remote views (using app's layout)
    mAppWidgetViews = new RemoteViews(getPackageName(), R.layout.tritonapp_appwidget);

    // Set the click events
    mAppWidgetViews.setOnClickPendingIntent(R.id.tritonApp_player_button_root, mLauncherPendingIntent);
    // The whole widget opens the app, while its playback button sends the toggle command.
    mAppWidgetViews.setOnClickPendingIntent(R.id.tritonApp_playerViewHolder_button_playback, mTogglePlaybackPendingIntent);
  }

  private void releaseAppWidget() {
    // Pushes the current views one last time so the widget reflects the final state.
    cancelAppWidgetScaleBitmapTask();
    applyAppWidgetChanges();
  }

  private void applyAppWidgetChanges() {
    // If the update fails, the large image is replaced with the app icon and the update retried
    // once; a second failure is only logged.
    try {
      // Update the widget
      mAppWidgetManager.updateAppWidget(mAppWidgetComponent, mAppWidgetViews);
    } catch (Exception ignored) {
      try {
        // Show the app icon instead
        Bitmap appIcon = ApplicationUtil.getIconBitmap(this);
        mAppWidgetViews.setImageViewBitmap(R.id.tritonApp_playerViewHolder_imageView_large, appIcon);
        mAppWidgetManager.updateAppWidget(mAppWidgetComponent, mAppWidgetViews);
      } catch (Exception unimportant) {
        // Unimportant exception
        Log.v(TAG, "Unimportant exception: " + unimportant);
      }
    }
  }

  private void updateAppWidgetLargeBitmap() {
    // Each new image supersedes any pending scale, and the listener ignores results from older
    // tasks.
    cancelAppWidgetScaleBitmapTask();

    // Scale bitmap to the app widget image size
    mAppWidgetScaleBitmapTask = new BitmapUtil.ScaleBitmapTask(mAppWidgetScaleListener, mAppWidgetLargeImageSize, mAppWidgetLargeImageSize);
    mAppWidgetScaleBitmapTask.execute(getDisplayedLargeBitmap());
  }

  private void updateAppWidgetPlayerState() {
    int playbackIcon = mDisplayInfo.getInt("button_icon");
    mAppWidgetViews.setImageViewResource(R.id.tritonApp_playerViewHolder_button_playback, playbackIcon);
    // The playback button is hidden while in state 204 and shown in every other state.
    mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_button_playback, getDisplayedPlayerState() == 204 ? View.GONE : View.VISIBLE);
  }

  private void updateAppWidgetText0() {
    String text = getDisplayedText0();
    mAppWidgetViews.setTextViewText(R.id.tritonApp_playerViewHolder_text0, text);
    // Null text hides the view; an empty string would keep it visible but blank.
    mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text0, text == null ? View.GONE : View.VISIBLE);
  }

  private void updateAppWidgetText1() {
    String text = getDisplayedText1();
    mAppWidgetViews.setTextViewText(R.id.tritonApp_playerViewHolder_text1, text);
    mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text1, text == null ? View.GONE : View.VISIBLE);
  }

  private void cancelAppWidgetScaleBitmapTask() {
    if (mAppWidgetScaleBitmapTask != null) {
      mAppWidgetScaleBitmapTask.cancel(true);
      mAppWidgetScaleBitmapTask = null;
    }
  }

  /** Register the SleepReceiver to the LocalBroadcastManager, call pause() when the sleep timer is executed. */
  private void registerSleepReceiver() {
    // Use a ResultReceive to know when the service respond
    ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper();
    // The sync reply gives the current sleep state once at startup; later changes arrive through
    // mSleepReceiver.
    resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
      @Override
      public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle data) {
        resultReceiverWrapper.setListener(null); // We only want to fetch the current state once
        mSleepEnabled = SleepService.isSleepEnabled(data);
        updateExternalDisplay();
      }
    });

    // Request the current state to the SleepService
    Intent resultReceiverIntent = new Intent(this, SleepService.class);
    resultReceiverIntent.setAction(SleepService.ACTION_SYNC);
    resultReceiverIntent.putExtra(SleepService.EXTRA_RESULT, resultReceiver);
    // The reply comes back asynchronously through the ResultReceiver, not from this call.
    startService(resultReceiverIntent);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(SleepService.ACTION_ENABLED);
    intentFilter.addAction(SleepService.ACTION_DISABLED);
    intentFilter.addAction(SleepService.ACTION_EXECUTED);
    // The receiver also handles ACTION_EXECUTED, on which it pauses playback.
    mLocalBroadcastManager.registerReceiver(mSleepReceiver, intentFilter);
  }

  private void unregisterSleepReceiver() {
    mLocalBroadcastManager.unregisterReceiver(mSleepReceiver);
  }

  /** Is the media button supported on this version of android (below Lollipop) */
  private static boolean isMediaButtonsEnabled() {
    // Below Lollipop, media buttons arrive through MediaButtonReceiver; from Lollipop on, the
    // MediaSession flags handle them instead.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
  }

  private void initMediaButtons() {
    if (isMediaButtonsEnabled()) {
      // Also used by initRemoteControl as the target of the remote-control pending intent.
      mMediaButtonsComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

      registerMediaButtons();
    }
  }

  private void registerMediaButtons() {
    if (isMediaButtonsEnabled()) {
      // Called at start, on every audio-focus gain and on ACTION_REGISTER_MEDIA_BUTTONS, so the
      // last caller keeps the buttons.
      mAudioManager.registerMediaButtonEventReceiver(mMediaButtonsComponent);
    }
  }

  private void unregisterMediaButtons() {
    if (isMediaButtonsEnabled()) {
      mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonsComponent);
    }
  }

  private static boolean isRemoteControlEnabled() {
    // The lock-screen RemoteControlClient is used only on ICS through KitKat.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
  }

  private void initRemoteControl() {
    // Register the RemoteControlClient to the AudioManager
    if (isRemoteControlEnabled()) {
      // Create the pending intent intent to be called by the remote control.
      Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
      // Remote-control key presses are delivered as media-button broadcasts to
      // MediaButtonReceiver.
      mediaButtonIntent.setComponent(mMediaButtonsComponent);

      PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

      // Create the remote control client
      mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
      // Starts paused with only play/pause enabled; updateRemoteControlPlayerState widens the
      // flags once the source can seek.
      mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
      mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

      // Register the remote control client to the audio manager
      mAudioManager.registerRemoteControlClient(mRemoteControlClient);
    }
  }

  private void releaseRemoteControl() {
    if (isRemoteControlEnabled()) {
      // A pending bitmap task is cancelled before unregistering so its result is not applied to an
      // unregistered client.
      if (mRemoteControlBitmapTask != null) {
        mRemoteControlBitmapTask.cancel(true);
      }

      mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
    }
  }

  private void applyRemoteControlChanges() {
    if (isRemoteControlEnabled()) {
      // Change the data on the remote controller
      RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata(true);
      // editMetadata(true) clears earlier metadata, so all three fields are written every time.
      editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mRemoteControlText0);
      editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, mRemoteControlText1);
      editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mRemoteControlBitmap);
      editor.apply();
    }
  }

  private void updateRemoteControlLargeBitmap() {
    if (isRemoteControlEnabled()) {
      // Destroy the previous bitmap if it exist to free some memory
      if (mRemoteControlBitmap != null) {
        // The old lock-screen bitmap is recycled, so it must never be the shared display bitmap;
        // it always comes from RemoteControlBitmapTask.
        mRemoteControlBitmap.recycle();
        mRemoteControlBitmap = null;
      }

      // Cancel any pending bitmap task
      if (mRemoteControlBitmapTask != null) {
        mRemoteControlBitmapTask.cancel(true);
      }

      Bitmap largeBitmap = getDisplayedLargeBitmap();

      // If the large bitmap is not defined, clear the current bitmap
      if (largeBitmap == null) {
        // With no display bitmap, the artwork stays null until the next change.
        mRemoteControlBitmap = null;
      } else {
        // Create a lockscreen bitmap with a transparent border
        mRemoteControlBitmapTask = new RemoteControlBitmapTask(this);
        // The padded bitmap arrives later through onRemoteControlBitmapCreated, which applies it.
        mRemoteControlBitmapTask.execute(largeBitmap);
      }
    }
  }

  private void updateRemoteControlPlayerState() {
    if (isRemoteControlEnabled()) {
      // Transport control buttons
      if (isDisplayedSeekable()) {
        // Seekable sources enable previous and next as well; MediaButtonReceiver maps both to
        // seeks.
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
            RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
            RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
            RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
      } else {
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
      }

      // Change the state in the remote control client
      int remoteControlState = playerToRemoteControlState(getDisplayedPlayerState());
      // Mapped from the cached state so the lock screen agrees with the other displays.
      mRemoteControlClient.setPlaybackState(remoteControlState);
    }
  }

  private void updateRemoteControlText0() {
    if (isRemoteControlEnabled()) {
      String text = getDisplayedText0();
      // A single space replaces null, matching the field defaults.
      mRemoteControlText0 = text == null ? " " : text;
    }
  }

  private void updateRemoteControlText1() {
    if (isRemoteControlEnabled()) {
      String text = getDisplayedText1();
      mRemoteControlText1 = text == null ? " " : text;
    }
  }

  private void onRemoteControlBitmapCreated(Bitmap bitmap) {
    if (isRemoteControlEnabled()) {
      // Applies at once, since this result arrives outside updateExternalDisplay's apply step.
      mRemoteControlBitmap = bitmap;
      applyRemoteControlChanges();
    }
  }

  /** Convert the player state to a remote control state (RemoteControlClient.PLAYSTATE_xxxx) */
  private static int playerToRemoteControlState(int playerState) {
    // Connecting (201) is shown as playing; every state other than 201, 202 and 203 shows as
    // paused.
    int remoteControlState;
    switch (playerState) {
      case 201:
      case 203:
        remoteControlState = RemoteControlClient.PLAYSTATE_PLAYING;
        break;

      case 202:
        remoteControlState = RemoteControlClient.PLAYSTATE_ERROR;
        break;

      default:
        remoteControlState = RemoteControlClient.PLAYSTATE_PAUSED;
        break;
    }

    return remoteControlState;
  }

  /**
   * Valid only for in-process binding; getService returns the running instance itself.
   */
  public class LocalBinder extends Binder {
    public PlayerService getService() {
      return PlayerService.this;
    }
  }

  /** This class is used to export the broadcasted media button (play, pause, etc) intents */
  public static class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignored on Lollipop and up, and only key-up events act, so each press sends one command.
      if (isMediaButtonsEnabled() && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event.getAction() == KeyEvent.ACTION_UP) {
          switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
              startPlayerService(context, ACTION_PLAY, "KEYCODE_MEDIA_PLAY");
              break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
              startPlayerService(context, ACTION_PAUSE, "KEYCODE_MEDIA_PAUSE");
              break;

            // Next and previous map to one-minute seeks, as this player has no track list.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
              startPlayerService(context, ACTION_SEEK_FORWARD, "KEYCODE_MEDIA_FAST_FORWARD");
              break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
              startPlayerService(context, ACTION_SEEK_BACKWARD, "KEYCODE_MEDIA_REWIND");
              break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
              startPlayerService(context, ACTION_PAUSE, "KEYCODE_MEDIA_STOP");
              break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
              startPlayerService(context, ACTION_TOGGLE_PLAYBACK, "KEYCODE_MEDIA_PLAY_PAUSE");
              break;
          }
        }
      }
    }

    private void startPlayerService(Context context, String action, String debugButtonName) {
      // Checks the version again so a direct call cannot start the service on Lollipop and up.
      if (isMediaButtonsEnabled()) {
        Log.i(TAG, "Media Button: " + debugButtonName);

        Intent i = new Intent(context, PlayerService.class);
        i.setAction(action);
        context.startService(i);
      }
    }
  }

  /**
   * Holds the service weakly so a pending task does not keep a destroyed service alive.
   */
  private static class RemoteControlBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
    final WeakReference<PlayerService> mPlayerServiceRef;
    /**
     * The output square is 1.4 times the source's longest side, leaving a transparent margin
     * around the artwork.
     */
    private final float DEST_RATIO = 1.4f;

    public RemoteControlBitmapTask(PlayerService playerService) {
      mPlayerServiceRef = new WeakReference<>(playerService);
    }

    @Override
    protected Bitmap doInBackground(Bitmap... srcBmpArray) {
      Bitmap srcBmp;
      Bitmap destBmp = null;

      if (srcBmpArray != null) {
        srcBmp = srcBmpArray[0];

        if (srcBmp != null) {
          // Create a large canvas
          final int SRC_WIDTH = srcBmp.getWidth();
          final int SRC_HEIGHT = srcBmp.getHeight();
          // Example: a 200x100 source gives a 280x280 output with the image drawn at left 40, top
          // 90.
          int destWidth = (int) (Math.max(SRC_WIDTH, SRC_HEIGHT) * DEST_RATIO);

          // Draw the image with a transparent background
          final int left = (destWidth - srcBmp.getWidth()) / 2;
          final int top = (destWidth - srcBmp.getHeight()) / 2;

          // Create the output bitmap
          destBmp = Bitmap.createBitmap(destWidth, destWidth, srcBmp.getConfig());

          // Draw the source on the canvas
          Canvas canvas = new Canvas(destBmp);
          canvas.drawBitmap(srcBmp, left, top, null);
        }
      }

      return destBmp;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // Cancelled or empty results are dropped, as are results arriving after the service is gone.
      if (!isCancelled() && bitmap != null) {
        PlayerService playerService = mPlayerServiceRef.get();
        if (playerService != null) {
          playerService.onRemoteControlBitmapCreated(bitmap);
        }
      }
    }
  }

  /** Makes the downloaded bitmap square */
  private class SquareBitmapDownloader extends BitmapDownloader {
    /**
     * Reads the service's fields through the outer class, unlike RemoteControlBitmapTask, which is
     * static.
     */
    public SquareBitmapDownloader(BitmapDownloader.OnDownloadListener listener, long httpCacheMaxAge) {
      super(listener, httpCacheMaxAge);
    }

    @Override
    protected Bitmap doInBackground(String... urlStr) {
      // The base class downloads and decodes; padding runs afterwards on the same background
      // thread.
      Bitmap downloadedBmp = super.doInBackground(urlStr);
      Bitmap squareBmp = null;

      if (downloadedBmp != null) {
        final int DOWNLOADED_WIDTH = downloadedBmp.getWidth();
        final int DOWNLOADED_HEIGHT = downloadedBmp.getHeight();

        // Make sure the bitmap width is equal to it's height
        if (DOWNLOADED_WIDTH != DOWNLOADED_HEIGHT) {
          // Example: a 300x200 image becomes 300x300 with the image drawn at top 50, centred
          // vertically with transparent bands.
          int destWidth = Math.max(DOWNLOADED_WIDTH, DOWNLOADED_HEIGHT);
          final int left = (destWidth - DOWNLOADED_WIDTH) / 2;
          final int top = (destWidth - DOWNLOADED_HEIGHT) / 2;
          squareBmp = Bitmap.createBitmap(destWidth, destWidth, downloadedBmp.getConfig());

          Canvas canvas = new Canvas(squareBmp);
          canvas.drawBitmap(downloadedBmp, left, top, null);
        }
      }

      // Images that are already square are returned unchanged, without a copy.
      return (squareBmp == null ? downloadedBmp : squareBmp);
    }
  }
}
