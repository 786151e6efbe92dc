// Stand-in for Media3's ExoPlayer implementation (Media3 is not served here). It renders nothing:
// it loads the item through the app's OkHttp client, reads an MP4's duration and picture size,
// keeps the clock of playback, and holds audio focus, the noisy-audio receiver and the wake and
// Wi-Fi locks as a real player does.
package androidx.media3.exoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.TextureView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSource;

final class ExoPlayerImpl implements ExoPlayer {
    private final Context context;
    /**
     * Load outcomes and events always come back on the main looper here; Media3's player uses the
     * looper of the thread that builds it unless another is set.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final long seekBackIncrementMs;
    private final long seekForwardIncrementMs;
    private final AudioManager audioManager;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final BitSet pendingEvents = new BitSet();
    private final Runnable dispatch = this::dispatchEvents;
    private final Runnable reachEnd = this::update;
    private final TextureView.SurfaceTextureListener output = new TextureView.SurfaceTextureListener() {
        @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {}
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) setPlayWhenReady(false);
        }
    };

    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int suppressionReason = PLAYBACK_SUPPRESSION_REASON_NONE;
    private PlaybackException playerError;
    private long sourceDurationMs = C.TIME_UNSET;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    private float speed = 1f;
    /** The position at baseRealtimeMs; while playing it moves on with the clock times the speed. */
    private long basePositionMs;
    private long baseRealtimeMs;
    private boolean playing;
    private Call load;
    private TextureView textureView;
    private AudioAttributes audioAttributes;
    private boolean handleAudioFocus;
    private AudioFocusRequest focusRequest;
    private boolean handleNoisy;
    private boolean noisyRegistered;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private boolean dispatchPosted;
    // What the last onEvents call reported.
    private int reportedState = STATE_IDLE;
    private boolean reportedPlayWhenReady;
    private boolean reportedPlaying;
    private int reportedSuppression = PLAYBACK_SUPPRESSION_REASON_NONE;
    private VideoSize reportedSize = VideoSize.UNKNOWN;
    private PlaybackException reportedError;

    ExoPlayerImpl(Builder builder) {
        context = builder.context;
        mediaSourceFactory = builder.mediaSourceFactory;
        seekBackIncrementMs = builder.seekBackIncrementMs;
        seekForwardIncrementMs = builder.seekForwardIncrementMs;
        audioManager = context.getSystemService(AudioManager.class);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        cancelLoad();
        this.mediaItem = mediaItem;
        sourceDurationMs = C.TIME_UNSET;
        playerError = null;
        playbackState = STATE_IDLE;
        basePositionMs = Math.max(0L, startPositionMs);
        baseRealtimeMs = SystemClock.elapsedRealtime();
        update();
    }

    /** Swaps the item without loading it again. */
    @Override
    public void replaceMediaItem(int index, MediaItem mediaItem) {
        // Here even an item with another uri is kept without a load, and an index other than 0 is
        // ignored; Media3 reloads when the new item cannot reuse the current source.
        if (index == 0 && this.mediaItem != null) this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    /** Fetches the item on a worker thread; the outcome comes back on the main looper. */
    @Override
    public void prepare() {
        // With no item the state stays STATE_IDLE here; Media3's ExoPlayer goes to STATE_ENDED
        // when it is prepared with an empty playlist.
        if (mediaItem == null || playbackState != STATE_IDLE) return;
        playerError = null;
        playbackState = STATE_BUFFERING;
        Call call = mediaSourceFactory.dataSourceFactory.newCall(mediaItem.uri);
        load = call;
        new Thread(() -> {
            Object outcome = fetch(call);
            handler.post(() -> loaded(call, outcome));
        }, "ExoPlayerImpl:Loader").start();
        update();
    }

    private static Object fetch(Call call) {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                return new PlaybackException("Response code " + response.code(),
                        new HttpDataSource.InvalidResponseCodeException(response.code()),
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            long[] header = readMp4Header(response.body().source());
            if (header != null) return header;
            // Only an MP4 with a readable mvhd loads here, and any other body fails with this
            // code; Media3 reads many other containers.
            return new PlaybackException("No moov box", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        } catch (InterruptedIOException e) {
            return new PlaybackException("Timed out", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (IOException e) {
            return new PlaybackException("Connection failed", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
    }

    private void loaded(Call call, Object outcome) {
        if (load != call) return;
        load = null;
        if (outcome instanceof PlaybackException) {
            playerError = (PlaybackException) outcome;
            playbackState = STATE_IDLE;
        } else {
            long[] header = (long[]) outcome;
            sourceDurationMs = header[0];
            videoSize = new VideoSize((int) header[1], (int) header[2]);
            playbackState = STATE_READY;
            basePositionMs = Math.min(basePositionMs, getDuration());
        }
        update();
    }

    /**
     * Duration in ms and picture size of an MP4: the top-level boxes are skipped up to moov, whose
     * mvhd gives the duration and whose first tkhd with a size gives the picture. Null when the
     * body ends without a moov box.
     */
    static long[] readMp4Header(BufferedSource source) throws IOException {
        try {
            while (!source.exhausted()) {
                long size = source.readInt() & 0xFFFFFFFFL;
                int type = source.readInt();
                long header = 8;
                if (size == 1) {
                    size = source.readLong();
                    header = 16;
                }
                if (type == 0x6D6F6F76) { // moov
                    return readMoov(ByteBuffer.wrap(size == 0 ? source.readByteArray() : source.readByteArray(size - header)));
                }
                if (size == 0) return null;
                source.skip(size - header);
            }
            return null;
        } catch (EOFException e) {
            return null;
        }
    }

    private static long[] readMoov(ByteBuffer moov) {
        long[] result = {C.TIME_UNSET, 0, 0};
        while (moov.remaining() >= 8) {
            int start = moov.position();
            int size = moov.getInt();
            int type = moov.getInt();
            if (size < 8 || size > moov.remaining() + 8) break;
            int version = moov.get(start + 8);
            if (type == 0x6D766864) { // mvhd: version, flags, times, timescale, duration
                moov.position(start + 12 + (version == 1 ? 16 : 8));
                long timescale = moov.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? moov.getLong() : moov.getInt() & 0xFFFFFFFFL;
                if (timescale > 0) result[0] = duration * 1000L / timescale;
            } else if (type == 0x7472616B && result[1] == 0) { // trak holds tkhd
                ByteBuffer trak = moov.duplicate();
                trak.position(start + 8).limit(start + size);
                while (trak.remaining() >= 8 && result[1] == 0) {
                    int box = trak.position();
                    int boxSize = trak.getInt();
                    if (boxSize < 8 || boxSize > trak.remaining() + 8) break;
                    if (trak.getInt() == 0x746B6864) { // tkhd: sizes are 16.16 fixed point at its end
                        int width = trak.getInt(box + boxSize - 8) >>> 16;
                        int height = trak.getInt(box + boxSize - 4) >>> 16;
                        if (width > 0 && height > 0) {
                            result[1] = width;
                            result[2] = height;
                        }
                    }
                    trak.position(box + boxSize);
                }
            }
            moov.position(start + size);
        }
        return result[0] == C.TIME_UNSET ? null : result;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        update();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return suppressionReason;
    }

    @Override
    public PlaybackException getPlayerError() {
        return playerError;
    }

    @Override
    public void seekTo(long positionMs) {
        long duration = getDuration();
        basePositionMs = Math.max(0L, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration));
        baseRealtimeMs = SystemClock.elapsedRealtime();
        // A seek goes straight to STATE_READY here with no buffering; Media3 passes through
        // STATE_BUFFERING after a seek.
        if (playbackState == STATE_ENDED && basePositionMs < duration) playbackState = STATE_READY;
        update();
    }

    @Override
    public void seekBack() {
        seekTo(getCurrentPosition() - seekBackIncrementMs);
    }

    @Override
    public void seekForward() {
        seekTo(getCurrentPosition() + seekForwardIncrementMs);
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (playing) position += Math.round((SystemClock.elapsedRealtime() - baseRealtimeMs) * (double) speed);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    /** The source's duration, capped by the item's clipping end; C.TIME_UNSET until loaded. */
    @Override
    public long getDuration() {
        long end = mediaItem == null ? C.TIME_END_OF_SOURCE : mediaItem.clippingConfiguration.endPositionMs;
        if (sourceDurationMs == C.TIME_UNSET || end == C.TIME_END_OF_SOURCE) return sourceDurationMs;
        return Math.min(sourceDurationMs, end);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
        // No check here; Media3 rejects a speed that is not positive.
        this.speed = speed;
        update();
    }

    @Override
    public VideoSize getVideoSize() {
        return videoSize;
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        if (this.textureView != null && this.textureView != textureView) this.textureView.setSurfaceTextureListener(null);
        this.textureView = textureView;
        if (textureView != null) textureView.setSurfaceTextureListener(output);
    }

    /** Clears the output only when it is this same view. */
    @Override
    public void clearVideoTextureView(TextureView textureView) {
        if (textureView == null || textureView != this.textureView) return;
        textureView.setSurfaceTextureListener(null);
        this.textureView = null;
    }

    @Override
    public void setWakeMode(int wakeMode) {
        // Locks are only ever added here, so a later call with a lower mode or 0 keeps them in
        // use; Media3 drops any lock that the new mode does not name.
        if (wakeMode == C.WAKE_MODE_NETWORK && wifiLock == null) {
            wifiLock = context.getSystemService(WifiManager.class)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ExoPlayerImpl:WifiLock");
            wifiLock.setReferenceCounted(false);
        }
        if (wakeMode != 0 && wakeLock == null) {
            wakeLock = context.getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExoPlayerImpl:WakeLock");
            wakeLock.setReferenceCounted(false);
        }
        update();
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
        this.handleAudioFocus = handleAudioFocus;
        update();
    }

    @Override
    public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
        handleNoisy = handleAudioBecomingNoisy;
        update();
    }

    private void onAudioFocusChange(int change) {
        if (focusRequest == null) return;
        // Only gain, transient loss and loss are handled; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
        // changes nothing here, while Media3 lowers the volume, or pauses as on a transient loss
        // when the content type is speech.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            suppressionReason = PLAYBACK_SUPPRESSION_REASON_NONE;
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            suppressionReason = PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS;
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            playWhenReady = false;
        }
        update();
    }

    /** Stops a load, gives up focus, receiver and locks, drops the listeners and goes idle. */
    @Override
    public void release() {
        cancelLoad();
        listeners.clear();
        playWhenReady = false;
        playbackState = STATE_IDLE;
        update();
        clearVideoTextureView(textureView);
        handler.removeCallbacks(dispatch);
        handler.removeCallbacks(reachEnd);
    }

    private void cancelLoad() {
        if (load != null) load.cancel();
        load = null;
    }

    /**
     * Brings everything that follows from the state up to date after a change: the clock, the
     * end, focus, receiver, wake and Wi-Fi locks, and the events to report.
     */
    private void update() {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
        long duration = getDuration();
        if (playbackState == STATE_READY && duration != C.TIME_UNSET && basePositionMs >= duration) {
            playbackState = STATE_ENDED;
        }
        boolean shouldPlay = playWhenReady && (playbackState == STATE_BUFFERING || playbackState == STATE_READY);
        if (handleAudioFocus && shouldPlay && focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes.toPlatform())
                    .setOnAudioFocusChangeListener(this::onAudioFocusChange, handler)
                    .build();
            // The result is not checked, so playback goes on here even when focus is refused;
            // Media3 does not play without the focus it asked for.
            audioManager.requestAudioFocus(focusRequest);
        } else if (!(handleAudioFocus && shouldPlay) && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
            suppressionReason = PLAYBACK_SUPPRESSION_REASON_NONE;
        }
        if (handleNoisy && shouldPlay != noisyRegistered) {
            if (shouldPlay) {
                context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            } else {
                context.unregisterReceiver(noisyReceiver);
            }
            noisyRegistered = shouldPlay;
        }
        playing = shouldPlay && playbackState == STATE_READY && suppressionReason == PLAYBACK_SUPPRESSION_REASON_NONE;
        if (wakeLock != null && playing != wakeLock.isHeld()) {
            if (playing) wakeLock.acquire();
            else wakeLock.release();
        }
        if (wifiLock != null && playing != wifiLock.isHeld()) {
            if (playing) wifiLock.acquire();
            else wifiLock.release();
        }
        handler.removeCallbacks(reachEnd);
        if (playing && duration != C.TIME_UNSET) {
            handler.postDelayed(reachEnd, Math.max(1L, (long) Math.ceil((duration - basePositionMs) / (double) speed)));
        }
        if (playbackState != reportedState) pendingEvents.set(EVENT_PLAYBACK_STATE_CHANGED);
        if (playWhenReady != reportedPlayWhenReady) pendingEvents.set(EVENT_PLAY_WHEN_READY_CHANGED);
        if (playing != reportedPlaying) pendingEvents.set(EVENT_IS_PLAYING_CHANGED);
        if (suppressionReason != reportedSuppression) pendingEvents.set(EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED);
        if (!videoSize.equals(reportedSize)) pendingEvents.set(EVENT_VIDEO_SIZE_CHANGED);
        if (!Objects.equals(playerError, reportedError)) pendingEvents.set(EVENT_PLAYER_ERROR);
        reportedState = playbackState;
        reportedPlayWhenReady = playWhenReady;
        reportedPlaying = playing;
        reportedSuppression = suppressionReason;
        reportedSize = videoSize;
        reportedError = playerError;
        if (!pendingEvents.isEmpty() && !dispatchPosted) {
            dispatchPosted = true;
            handler.post(dispatch);
        }
    }

    private void dispatchEvents() {
        dispatchPosted = false;
        Events events = new Events(pendingEvents);
        pendingEvents.clear();
        for (Listener listener : listeners) listener.onEvents(this, events);
    }
}
