// Stand-in for Media3's OkHttpDataSource (Media3 is not served here): requests a source through
// the app's OkHttpClient, so that its interceptors run, with the User-Agent that it is given.
package androidx.media3.datasource.okhttp;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkHttpDataSource {
    private OkHttpDataSource() {}

    public static final class Factory {
        private final OkHttpClient client;
        private String userAgent;

        public Factory(OkHttpClient client) {
            this.client = client;
        }

        /** Null leaves the client's own User-Agent. */
        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /** The call that fetches uri; the player runs it on a worker thread. */
        public Call newCall(String uri) {
            Request.Builder request = new Request.Builder().url(uri);
            if (userAgent != null) request.header("User-Agent", userAgent);
            return client.newCall(request.build());
        }
    }
}
