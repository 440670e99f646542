/*
 * Holds one MediaSession and one foreground notification for the song the web layer reports. Each
 * start intent does one of three things: it replaces the stored song fields and republishes, it
 * forwards a translation toggle to the web layer, or it simply republishes what is stored. publish
 * sets metadata, playback state and notification in one pass, so all three always describe the
 * same song. ColorOsLyricBridge adds the lyric extra and decides whether the translation button
 * appears. A static flag lets other classes ask whether the service is alive.
 */
package top.norrarel.foliamajor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import top.norrarel.foliamajor.coloros.ColorOsLyricBridge;

/**
 * Runs the media session for the song that the web UI plays, in the foreground with a
 * media-style notification, so the lock screen shows it. Its metadata carries the ColorOS
 * {@code lyricInfo} that {@link ColorOsLyricBridge} holds for the current song.
 */
public class FoliaPlaybackService extends Service {
    public static final String ACTION_UPDATE_NOW_PLAYING =
        "top.norrarel.foliamajor.action.UPDATE_NOW_PLAYING";
    private static final String CHANNEL_ID = "folia_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static and volatile, so any thread can ask whether an instance exists without binding to it.
     */
    private static volatile boolean running = false;

    private MediaSession session;
    private String title;
    private String artist;
    private String album;
    private String songKey;
    private boolean playing;

    /** True from the service's onCreate until its onDestroy. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is made once per service instance and activated at once, so the first
        // published metadata is already visible.
        session = new MediaSession(this, "FoliaPlayback");
        session.setActive(true);
        // Notification channels exist only from Android 8; low importance makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        // Set last, so isRunning turns true only once the session exists.
        running = true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent falls through to a plain republish of the stored fields.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_UPDATE_NOW_PLAYING.equals(action)) {
            // Each update replaces all five fields, so an absent extra clears its field to null
            // instead of keeping the old value.
            title = intent.getStringExtra("title");
            artist = intent.getStringExtra("artist");
            album = intent.getStringExtra("album");
            songKey = intent.getStringExtra("songKey");
            playing = intent.getBooleanExtra("playing", false);
        } else if (ColorOsLyricBridge.ACTION_TOGGLE_TRANSLATION.equals(action)) {
            // The stored songKey is used, so the toggle names the song published last; returning
            // early leaves metadata and notification unchanged.
            FoliaNativePlugin.emitTranslationToggle(songKey);
            return START_NOT_STICKY;
        }
        // Anything else, ColorOsLyricBridge's REFRESH_METADATA included, republishes the current song.
        publish();
        // NOT_STICKY means the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    private void publish() {
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
        // attach adds lyrics only for the song key it holds: in LockScreenLyricsTest, lyrics
        // published for s2 while s1 plays leave lyricInfo null.
        ColorOsLyricBridge.attach(builder, songKey);
        session.setMetadata(builder.build());
        // The position is unknown because the web layer reports only playing or paused; 1f is
        // normal speed.
        session.setPlaybackState(new PlaybackState.Builder()
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build());

        // From Android 8 the builder must name a channel, or the notification is not shown.
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        // MediaStyle with the session token links the notification to the session, so the system
        // can show it as media.
        notification
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(artist)
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()));
        // The action is rebuilt on every publish, so it disappears as soon as the current song has
        // no translation.
        if (ColorOsLyricBridge.hasTranslationFor(songKey)) {
            Intent toggle = new Intent(this, FoliaPlaybackService.class)
                .setAction(ColorOsLyricBridge.ACTION_TOGGLE_TRANSLATION);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for every
            // toggle; from Android 12 a mutability flag is required.
            notification.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_launcher_foreground),
                "Translation",
                PendingIntent.getService(this, 0, toggle,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            ).build());
        }
        // The fixed ID means each publish replaces the same notification; from Android 10 the
        // media-playback service type is passed along.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification.build());
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the release, so isRunning is already false while teardown runs.
        running = false;
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // No binding; the service is driven only through start intents.
        return null;
    }
}
