// Stand-in for Media3's DefaultMediaSourceFactory (Media3 is not served here): holds the data
// source factory through which the player loads its items.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.okhttp.OkHttpDataSource;

/**
 * Only keeps the factory it is given; unlike Media3's class, it builds no media sources.
 */
public final class DefaultMediaSourceFactory {
    public final OkHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(OkHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
