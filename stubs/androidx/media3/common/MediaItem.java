// Stand-in for Media3's MediaItem (Media3 is not served here): a plain value with its builders.
package androidx.media3.common;

public final class MediaItem {
    public final String uri;
    public final MediaMetadata mediaMetadata;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Builder builder) {
        uri = builder.uri;
        mediaMetadata = builder.mediaMetadata;
        clippingConfiguration = builder.clippingConfiguration;
    }

    public Builder buildUpon() {
        return new Builder().setUri(uri).setMediaMetadata(mediaMetadata).setClippingConfiguration(clippingConfiguration);
    }

    public static final class Builder {
        private String uri;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();
        private ClippingConfiguration clippingConfiguration = new ClippingConfiguration.Builder().build();

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public Builder setClippingConfiguration(ClippingConfiguration clippingConfiguration) {
            this.clippingConfiguration = clippingConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(this);
        }
    }

    /** Where the item's playback ends; C.TIME_END_OF_SOURCE plays it whole. */
    public static final class ClippingConfiguration {
        public final long endPositionMs;

        private ClippingConfiguration(long endPositionMs) {
            this.endPositionMs = endPositionMs;
        }

        public static final class Builder {
            private long endPositionMs = C.TIME_END_OF_SOURCE;

            public Builder setEndPositionMs(long endPositionMs) {
                // No check here; Media3 rejects an end that is negative and not
                // C.TIME_END_OF_SOURCE.
                this.endPositionMs = endPositionMs;
                return this;
            }

            public ClippingConfiguration build() {
                return new ClippingConfiguration(endPositionMs);
            }
        }
    }
}
