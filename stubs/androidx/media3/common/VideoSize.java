// Stand-in for Media3's VideoSize (Media3 is not served here): a plain value.
package androidx.media3.common;

/**
 * Holds a video's width and height; the pixel ratio is always 1 in this stub.
 */
public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);

    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = 1f;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VideoSize && ((VideoSize) other).width == width && ((VideoSize) other).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }
}
