/*
 * Acts as the Media3 session callback for course playback and limits what external controllers
 * such as notifications or headsets may do. `onConnect` grants the default command sets plus two
 * custom seek commands and strips playlist navigation and item replacement. `onCustomCommand` maps
 * those two commands onto the session player's skip back and forward. Requests to rate, add, set
 * or resume media items are answered with an error result or a failed future. The remaining
 * overrides accept the defaults or do nothing.
 */
package uts.sdk.modules.syPlayer

import android.content.Intent
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Rating
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

internal class CourseSessionControls : MediaSession.Callback {
    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        // Advertising the two custom commands lets controllers offer the skip buttons, which are
        // dispatched by action string in `onCustomCommand`.
        val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            .add(BACK)
            .add(FORWARD)
            .build()
        // Previous, next and item-replacement commands are removed, so controllers can only act on
        // the item already loaded.
        val players = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_NEXT)
            .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
            .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
            .remove(Player.COMMAND_SET_MEDIA_ITEM)
            .build()
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(commands)
            .setAvailablePlayerCommands(players)
            .build()
    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        command: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> = when (command.customAction) {
        // The step length comes from the player's own seek-back and seek-forward increments, not
        // from this class.
        BACK.customAction -> {
            session.player.seekBack()
            Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        FORWARD.customAction -> {
            session.player.seekForward()
            Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        else -> unsupported()
    }

    /**
     * Both rating overloads answer with a not-supported result instead of failing the future.
     */
    override fun onSetRating(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaId: String,
        rating: Rating
    ) = unsupported()

    override fun onSetRating(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        rating: Rating
    ) = unsupported()

    /**
     * Item changes from controllers fail outright with an `UnsupportedOperationException` future.
     */
    override fun onAddMediaItems(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>
    ) = unavailable<MutableList<MediaItem>>()

    override fun onSetMediaItems(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ) = unavailable<MediaSession.MediaItemsWithStartPosition>()

    override fun onPlaybackResumption(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ) = unavailable<MediaSession.MediaItemsWithStartPosition>()

    override fun onDisconnected(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ) = Unit

    /**
     * Returning false leaves media button intents to the session's default handling.
     */
    override fun onMediaButtonEvent(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        intent: Intent
    ) = false

    /**
     * Any player command that passed the available set from `onConnect` is allowed.
     */
    override fun onPlayerCommandRequest(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        playerCommand: Int
    ) = SessionResult.RESULT_SUCCESS

    override fun onPlayerInteractionFinished(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        playerCommands: Player.Commands
    ) = Unit

    override fun onPostConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ) = Unit

    /**
     * Completes normally with an error code, for callbacks that return a `SessionResult`.
     */
    private fun unsupported(): ListenableFuture<SessionResult> =
        Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))

    /**
     * Generic so it can fill callbacks whose futures carry item lists rather than a
     * `SessionResult`.
     */
    private fun <T> unavailable(): ListenableFuture<T> =
        Futures.immediateFailedFuture(UnsupportedOperationException())

    companion object {
        // Matching in `onCustomCommand` uses only the action string; the extras bundle is empty.
        val BACK = SessionCommand("com.evvelio.course.seekBack", Bundle.EMPTY)
        val FORWARD = SessionCommand("com.evvelio.course.seekForward", Bundle.EMPTY)
    }
}
