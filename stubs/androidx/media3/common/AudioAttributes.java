// Stand-in for Media3's AudioAttributes (Media3 is not served here): a plain value.
package androidx.media3.common;

public final class AudioAttributes {
    public final int contentType;
    public final int usage;

    private AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    /** The platform's attributes, as the player asks for audio focus with them. */
    public android.media.AudioAttributes toPlatform() {
        // Only content type and usage reach the platform attributes here; Media3's attributes also
        // carry flags, capture policy and spatialization behavior.
        return new android.media.AudioAttributes.Builder().setContentType(contentType).setUsage(usage).build();
    }

    public static final class Builder {
        private int contentType;
        private int usage = C.USAGE_MEDIA;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, usage);
        }
    }
}
