// Stand-in for Media3's SessionError (Media3 is not served here): the error codes of results.
package androidx.media3.session;

/**
 * Only two of Media3's error codes are defined here.
 */
public final class SessionError {
    public static final int ERROR_PERMISSION_DENIED = -4;
    public static final int ERROR_NOT_SUPPORTED = -6;

    private SessionError() {}
}
