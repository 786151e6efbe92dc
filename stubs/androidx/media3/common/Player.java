// Stand-in for Media3's Player (Media3 is not served here): the members that the course player,
// its session and the session's controllers call.
package androidx.media3.common;

import android.view.TextureView;
import java.util.BitSet;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
    int PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS = 1;

    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED = 6;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_VIDEO_SIZE_CHANGED = 25;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_SEEK_TO_MEDIA_ITEM = 10;
    int COMMAND_SEEK_BACK = 11;
    int COMMAND_SEEK_FORWARD = 12;
    int COMMAND_CHANGE_MEDIA_ITEMS = 20;
    int COMMAND_SET_MEDIA_ITEM = 31;

    /** Receives, after each change, the set of what changed since the last call. */
    interface Listener {
        /**
         * Abstract here, so each listener must implement it; in Media3 every Listener method,
         * onEvents included, has an empty default, beside many callbacks for single changes.
         */
        void onEvents(Player player, Events events);
    }

    /** The EVENT_* flags of one onEvents call. */
    final class Events {
        private final BitSet flags;

        public Events(BitSet flags) {
            this.flags = (BitSet) flags.clone();
        }

        public boolean contains(int event) {
            return flags.get(event);
        }
    }

    /** A set of COMMAND_* values. */
    final class Commands {
        private final BitSet commands;

        private Commands(BitSet commands) {
            this.commands = commands;
        }

        public boolean contains(int command) {
            return commands.get(command);
        }

        public Builder buildUpon() {
            Builder builder = new Builder();
            builder.commands.or(commands);
            return builder;
        }

        public static final class Builder {
            private final BitSet commands = new BitSet();

            public Builder add(int command) {
                commands.set(command);
                return this;
            }

            public Builder remove(int command) {
                commands.clear(command);
                return this;
            }

            public Commands build() {
                return new Commands((BitSet) commands.clone());
            }
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void replaceMediaItem(int index, MediaItem mediaItem);

    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    int getPlaybackState();

    int getPlaybackSuppressionReason();

    PlaybackException getPlayerError();

    void seekTo(long positionMs);

    void seekBack();

    void seekForward();

    long getCurrentPosition();

    long getDuration();

    void setPlaybackSpeed(float speed);

    VideoSize getVideoSize();

    void setVideoTextureView(TextureView textureView);

    void clearVideoTextureView(TextureView textureView);

    void release();
}
