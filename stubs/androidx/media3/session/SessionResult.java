// Stand-in for Media3's SessionResult (Media3 is not served here): the outcome of a command.
package androidx.media3.session;

public final class SessionResult {
    public static final int RESULT_SUCCESS = 0;

    /** RESULT_SUCCESS or a SessionError code. */
    public final int resultCode;

    public SessionResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
