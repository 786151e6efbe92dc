// Stand-in for Media3's MediaSession (Media3 is not served here). The system's media controls
// (notification, lock screen, headset, other apps) are a host that is not rebuilt; what a session
// does between such a controller and the app's Callback is: the entry points below are what the
// host calls for a controller.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class MediaSession {
    /** Ids of the sessions not yet released: an id may be used by one session at a time. */
    private static final Set<String> liveIds = new HashSet<>();

    private final String id;
    private final Player player;
    private final Callback callback;
    private final List<CommandButton> mediaButtonPreferences;
    private final PendingIntent sessionActivity;
    private final Map<ControllerInfo, ConnectionResult> controllers = new HashMap<>();
    private boolean released;

    private MediaSession(Builder builder) {
        id = builder.id;
        player = builder.player;
        callback = builder.callback;
        mediaButtonPreferences = builder.mediaButtonPreferences;
        sessionActivity = builder.sessionActivity;
    }

    public String getId() {
        return id;
    }

    public Player getPlayer() {
        return player;
    }

    public List<CommandButton> getMediaButtonPreferences() {
        return mediaButtonPreferences;
    }

    /** What tapping the session's notification opens; null when none was set. */
    public PendingIntent getSessionActivity() {
        return sessionActivity;
    }

    /**
     * Releases neither the player nor any host connection; it only ends this session's bookkeeping
     * and frees its id for a new session.
     */
    public void release() {
        released = true;
        controllers.clear();
        liveIds.remove(id);
    }

    /** A controller asks to connect; null when it is turned away or the session is released. */
    public ConnectionResult connect(ControllerInfo controller) {
        // Media3's MediaSession has no public connect or send methods like these; there a
        // controller reaches the session through its own connection, and the library makes the
        // checks and callback calls.
        if (released) return null;
        ConnectionResult result = callback.onConnect(this, controller);
        if (result == null) return null;
        controllers.put(controller, result);
        callback.onPostConnect(this, controller);
        return result;
    }

    /**
     * A controller's player command: the action runs on the session's player only when the
     * command is among the controller's available player commands and the callback allows it.
     */
    public int sendPlayerCommand(ControllerInfo controller, int playerCommand, Consumer<Player> action) {
        ConnectionResult connection = controllers.get(controller);
        if (connection == null || !connection.availablePlayerCommands.contains(playerCommand)
                || callback.onPlayerCommandRequest(this, controller, playerCommand) != SessionResult.RESULT_SUCCESS) {
            return SessionError.ERROR_PERMISSION_DENIED;
        }
        action.accept(player);
        callback.onPlayerInteractionFinished(this, controller, new Player.Commands.Builder().add(playerCommand).build());
        return SessionResult.RESULT_SUCCESS;
    }

    /** A custom command reaches the callback only when it is among the available session commands. */
    public ListenableFuture<SessionResult> sendCustomCommand(ControllerInfo controller, SessionCommand command, Bundle args) {
        ConnectionResult connection = controllers.get(controller);
        if (connection == null || !connection.availableSessionCommands.contains(command)) {
            return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
        }
        return callback.onCustomCommand(this, controller, command, args);
    }

    /** A rating of the item with mediaId, or of the current item when mediaId is null. */
    public ListenableFuture<SessionResult> setRating(ControllerInfo controller, String mediaId, Rating rating) {
        // Only the connection is checked here, while Media3 also requires the controller to have
        // the set-rating session command.
        if (!controllers.containsKey(controller)) {
            return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
        }
        return mediaId == null ? callback.onSetRating(this, controller, rating) : callback.onSetRating(this, controller, mediaId, rating);
    }

    public ListenableFuture<List<MediaItem>> addMediaItems(ControllerInfo controller, List<MediaItem> mediaItems) {
        if (!controllers.containsKey(controller)) return denied();
        return callback.onAddMediaItems(this, controller, mediaItems);
    }

    public ListenableFuture<MediaItemsWithStartPosition> setMediaItems(
            ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        if (!controllers.containsKey(controller)) return denied();
        return callback.onSetMediaItems(this, controller, mediaItems, startIndex, startPositionMs);
    }

    /** A controller asks to resume playback, for instance after the session has gone. */
    public ListenableFuture<MediaItemsWithStartPosition> playbackResumption(ControllerInfo controller) {
        if (!controllers.containsKey(controller)) return denied();
        return callback.onPlaybackResumption(this, controller);
    }

    /** True when the callback handled the media button intent. */
    public boolean mediaButtonEvent(ControllerInfo controller, Intent intent) {
        return controllers.containsKey(controller) && callback.onMediaButtonEvent(this, controller, intent);
    }

    public void disconnect(ControllerInfo controller) {
        if (controllers.remove(controller) != null) callback.onDisconnected(this, controller);
    }

    private static <T> ListenableFuture<T> denied() {
        return Futures.immediateFailedFuture(new SecurityException("Controller is not connected"));
    }

    public static final class Builder {
        private final Player player;
        private String id = "";
        /**
         * Stays null unless set, so connect then throws; Media3's builder defaults to a callback
         * whose methods all have default bodies.
         */
        private Callback callback;
        private List<CommandButton> mediaButtonPreferences = List.of();
        private PendingIntent sessionActivity;

        /**
         * The context is ignored and the player is not checked here, while Media3's builder
         * rejects a player that cannot advertise a session.
         */
        public Builder(Context context, Player player) {
            this.player = player;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setMediaButtonPreferences(List<CommandButton> mediaButtonPreferences) {
            this.mediaButtonPreferences = List.copyOf(mediaButtonPreferences);
            return this;
        }

        public Builder setSessionActivity(PendingIntent sessionActivity) {
            this.sessionActivity = sessionActivity;
            return this;
        }

        /** Throws when a session that is not released already has this id. */
        public MediaSession build() {
            if (!liveIds.add(id)) throw new IllegalStateException("Session ID must be unique. ID=" + id);
            return new MediaSession(this);
        }
    }

    /** The controlling app; only its package name is known here. */
    public static final class ControllerInfo {
        private final String packageName;

        /**
         * Public here so that tests can make one; Media3 creates ControllerInfo itself and also
         * records the controller's uid and version.
         */
        public ControllerInfo(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /** Items with the index and position to start at, as a controller's queue would give. */
    public static final class MediaItemsWithStartPosition {
        /**
         * Carries nothing in this stub, while Media3's class holds the items, start index and
         * start position as public fields.
         */
        private MediaItemsWithStartPosition() {}
    }

    /**
     * The default player commands are a fixed subset here, where Media3's default allows every
     * player command; the default session commands are empty, where Media3's hold its predefined
     * session commands.
     */
    public static final class ConnectionResult {
        /** Every player command that this stand-in knows. */
        public static final Player.Commands DEFAULT_PLAYER_COMMANDS = new Player.Commands.Builder()
                .add(Player.COMMAND_PLAY_PAUSE)
                .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_BACK)
                .add(Player.COMMAND_SEEK_FORWARD)
                .add(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                .add(Player.COMMAND_SET_MEDIA_ITEM)
                .build();
        /** No custom command. */
        public static final SessionCommands DEFAULT_SESSION_COMMANDS = new SessionCommands.Builder().build();

        public final SessionCommands availableSessionCommands;
        public final Player.Commands availablePlayerCommands;

        private ConnectionResult(SessionCommands availableSessionCommands, Player.Commands availablePlayerCommands) {
            this.availableSessionCommands = availableSessionCommands;
            this.availablePlayerCommands = availablePlayerCommands;
        }

        public static final class AcceptedResultBuilder {
            private SessionCommands availableSessionCommands = DEFAULT_SESSION_COMMANDS;
            private Player.Commands availablePlayerCommands = DEFAULT_PLAYER_COMMANDS;

            public AcceptedResultBuilder(MediaSession session) {}

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands availableSessionCommands) {
                this.availableSessionCommands = availableSessionCommands;
                return this;
            }

            public AcceptedResultBuilder setAvailablePlayerCommands(Player.Commands availablePlayerCommands) {
                this.availablePlayerCommands = availablePlayerCommands;
                return this;
            }

            public ConnectionResult build() {
                return new ConnectionResult(availableSessionCommands, availablePlayerCommands);
            }
        }
    }

    /** What the app decides for its controllers. */
    public interface Callback {
        /**
         * Every method is abstract here, so an implementation must define all of them; Media3's
         * Callback gives each one a default.
         */
        ConnectionResult onConnect(MediaSession session, ControllerInfo controller);

        void onPostConnect(MediaSession session, ControllerInfo controller);

        void onDisconnected(MediaSession session, ControllerInfo controller);

        int onPlayerCommandRequest(MediaSession session, ControllerInfo controller, int playerCommand);

        void onPlayerInteractionFinished(MediaSession session, ControllerInfo controller, Player.Commands playerCommands);

        ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller, SessionCommand customCommand, Bundle args);

        ListenableFuture<SessionResult> onSetRating(MediaSession session, ControllerInfo controller, String mediaId, Rating rating);

        ListenableFuture<SessionResult> onSetRating(MediaSession session, ControllerInfo controller, Rating rating);

        ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session, ControllerInfo controller, List<MediaItem> mediaItems);

        ListenableFuture<MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession session, ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs);

        ListenableFuture<MediaItemsWithStartPosition> onPlaybackResumption(MediaSession session, ControllerInfo controller);

        boolean onMediaButtonEvent(MediaSession session, ControllerInfo controller, Intent intent);
    }
}
