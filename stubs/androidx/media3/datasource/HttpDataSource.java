// Stand-in for Media3's HttpDataSource (Media3 is not served here): the error of a response that
// is not 2xx.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource {
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
