// Stand-in for Media3's C (Media3 is not served here): the constants that the course player uses.
package androidx.media3.common;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A clipping end at the end of the source. */
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
    /** A partial wake lock is held while the player plays. */
    public static final int WAKE_MODE_LOCAL = 1;
    /** A Wi-Fi lock is held as well, so that streaming goes on with the screen off. */
    public static final int WAKE_MODE_NETWORK = 2;
    /** The values of android.media.AudioAttributes, which they are handed to. */
    public static final int AUDIO_CONTENT_TYPE_SPEECH = android.media.AudioAttributes.CONTENT_TYPE_SPEECH;
    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;

    private C() {}
}
