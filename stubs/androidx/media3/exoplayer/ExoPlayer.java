// Stand-in for Media3's ExoPlayer (Media3 is not served here): the player that the course player
// builds. ExoPlayerImpl does the work; it decodes and draws nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

public interface ExoPlayer extends Player {
    void setWakeMode(int wakeMode);

    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);

    final class Builder {
        final Context context;
        DefaultMediaSourceFactory mediaSourceFactory;
        long seekBackIncrementMs = 5000L;
        long seekForwardIncrementMs = 15000L;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setSeekBackIncrementMs(long seekBackIncrementMs) {
            // No check here; Media3 rejects an increment that is not positive.
            this.seekBackIncrementMs = seekBackIncrementMs;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long seekForwardIncrementMs) {
            this.seekForwardIncrementMs = seekForwardIncrementMs;
            return this;
        }

        public ExoPlayer build() {
            // Each call builds another player here; Media3's Builder allows build only once.
            return new ExoPlayerImpl(this);
        }
    }
}
