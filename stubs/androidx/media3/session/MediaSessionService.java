// Stand-in for Media3's MediaSessionService (Media3 is not served here): a Service that keeps its
// sessions. The system's media controls are not rebuilt: a controller reaches a session through
// onGetSession.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaSessionService extends Service {
    private final List<MediaSession> sessions = new ArrayList<>();

    /** The session for a controller, or null to turn it away. */
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    public final void addSession(MediaSession session) {
        if (!sessions.contains(session)) sessions.add(session);
    }

    public final void removeSession(MediaSession session) {
        sessions.remove(session);
    }

    public final List<MediaSession> getSessions() {
        return new ArrayList<>(sessions);
    }

    /** No binder: the system's controllers are a host that is not rebuilt here. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
