/*
 * Checks the media session that PlayerSessionService gives an outside controller: which commands
 * reach the CoursePlayer, which are refused, and when a session activity is set. Each test opens
 * SRC through a fresh host and waits for play. It then connects the controller to the session the
 * service returns. tearDown closes the player so the service and its session go away.
 */
package uts.sdk.modules.syPlayer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.common.Rating
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import java.util.concurrent.ExecutionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.syPlayer.Loopback.SRC

/** The system's media controls, as a controller connected through the running service's session. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var host: CourseHost
    private val controller = MediaSession.ControllerInfo("com.android.systemui")

    @Before
    fun setUp() {
        host = Loopback.host()
    }

    @After
    fun tearDown() {
        host.command("close")
    }

    private fun connect(): MediaSession {
        host.open(SRC)
        host.await("play")
        // Needs the running service, which the host creates once open asks for it. The controller
        // is connected before any command is sent.
        return PlayerSessionService.current!!.onGetSession(controller)!!.also { it.connect(controller) }
    }

    @Test
    fun controllersGoThroughTheCoursePlayer() {
        val session = connect()
        assertEquals(listOf(CourseSessionControls.BACK, CourseSessionControls.FORWARD), session.mediaButtonPreferences.map { it.sessionCommand })
        // No launcher activity is registered here, so the session has no activity to open.
        assertNull(session.sessionActivity)
        host.command("seek", """{"value":60}""")
        assertEquals(SessionResult.RESULT_SUCCESS, session.sendPlayerCommand(controller, Player.COMMAND_PLAY_PAUSE) { it.pause() })
        host.idle()
        assertEquals("pause", host.types().last())
        assertEquals(SessionResult.RESULT_SUCCESS, session.sendCustomCommand(controller, CourseSessionControls.BACK, Bundle.EMPTY).get().resultCode)
        // BACK goes through the course player and rewinds 15 s, from 60 s to 45 s.
        assertEquals(45_000L, CoursePlayer.activePlayer!!.currentPosition)
        // Queue navigation is refused, and its block never runs.
        assertEquals(SessionError.ERROR_PERMISSION_DENIED, session.sendPlayerCommand(controller, Player.COMMAND_SEEK_TO_NEXT) { fail() })
        assertEquals(SessionError.ERROR_NOT_SUPPORTED, session.setRating(controller, null, object : Rating() {}).get().resultCode)
        host.command("close")
        assertNull(PlayerSessionService.current)
        // After close, the same session refuses even play/pause.
        assertEquals(SessionError.ERROR_PERMISSION_DENIED, session.sendPlayerCommand(controller, Player.COMMAND_PLAY_PAUSE) { fail() })
    }

    @Test
    fun sessionRefusesQueuesAndStrangers() {
        val session = connect()
        // Every queue and media-item command is denied.
        for (command in listOf(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_MEDIA_ITEM, Player.COMMAND_CHANGE_MEDIA_ITEMS, Player.COMMAND_SET_MEDIA_ITEM)) {
            assertEquals(SessionError.ERROR_PERMISSION_DENIED, session.sendPlayerCommand(controller, command) { fail() })
        }
        assertEquals(SessionError.ERROR_PERMISSION_DENIED, session.sendCustomCommand(controller, SessionCommand("other", Bundle.EMPTY), Bundle.EMPTY).get().resultCode)
        // Adding items and playback resumption fail their futures, and get rethrows the failure as
        // ExecutionException.
        assertThrows(ExecutionException::class.java) { session.addMediaItems(controller, mutableListOf()).get() }
        assertThrows(ExecutionException::class.java) { session.playbackResumption(controller).get() }
    }

    @Test
    fun sessionOpensTheLaunchActivity() {
        val launcher = ComponentName(RuntimeEnvironment.getApplication(), "com.evvelio.app.Main")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            // Registering a launcher with the MAIN and LAUNCHER filter is what gives the session
            // an activity.
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertNotNull(connect().sessionActivity)
    }
}
