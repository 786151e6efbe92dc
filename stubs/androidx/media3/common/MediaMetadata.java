// Stand-in for Media3's MediaMetadata (Media3 is not served here): a plain value with its builder.
package androidx.media3.common;

public final class MediaMetadata {
    public static final int PICTURE_TYPE_FRONT_COVER = 3;

    public final CharSequence title;
    public final CharSequence artist;
    public final byte[] artworkData;
    public final Integer artworkDataType;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        artworkData = builder.artworkData;
        artworkDataType = builder.artworkDataType;
    }

    public Builder buildUpon() {
        return new Builder().setTitle(title).setArtist(artist).setArtworkData(artworkData, artworkDataType);
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private byte[] artworkData;
        private Integer artworkDataType;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setArtworkData(byte[] artworkData, Integer artworkDataType) {
            // The array is kept as given; Media3's builder stores a copy of it.
            this.artworkData = artworkData;
            this.artworkDataType = artworkDataType;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
