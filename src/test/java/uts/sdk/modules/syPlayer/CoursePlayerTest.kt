/*
 * Drives CoursePlayer through CourseHost against Loopback's sources and checks the events, views,
 * player state and service each command leaves behind. Each test gets a fresh host serving the
 * default 600-second head. tearDown closes the player so no active player or service outlives a
 * test. Most tests open SRC and wait for play first, because the load completes off the main
 * thread and activePlayer is read only after that.
 */
package uts.sdk.modules.syPlayer

import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.syPlayer.Loopback.SRC

@RunWith(RobolectricTestRunner::class)
class CoursePlayerTest {
    private lateinit var host: CourseHost
    private val player get() = CoursePlayer.activePlayer!!
    private val content get() = host.content
    private val surface get() = host.surface
    /**
     * The TextureView is the first child of the surface's first child. The tests use its listener
     * to tell whether video output is bound.
     */
    private val texture get() = ((surface.getChildAt(0) as ViewGroup).getChildAt(0) as TextureView)

    @Before
    fun setUp() {
        host = Loopback.host()
    }

    @After
    fun tearDown() {
        // A test may clear the uni activity, and commands need it, so it is restored before close.
        UTSAndroid.setUniActivity(host.activity)
        host.command("close")
    }

    /**
     * Takes the latest event of the type and throws NoSuchElementException if none arrived.
     */
    private fun detail(type: String) = host.events.last { it.getString("type") == type }.getJSONObject("detail")

    private fun attach(extra: String = "") =
        host.command("attach", """{"mode":"page","left":10,"top":20,"width":320,"height":180$extra}""")

    @Test
    fun openPlaysTheFileAndStartsTheService() {
        // Serves the real example file, so the duration comes from its media rather than a
        // synthetic header.
        Loopback.answer = { MockResponse().setBody(Buffer().write(File("example/lesson.mp4").readBytes())) }
        host.open(SRC)
        host.await("play")
        host.pass(300)
        // types drops timeupdate, so only waiting and play should remain.
        assertEquals(listOf("waiting", "play"), host.types())
        assertEquals(6.0, detail("timeupdate").getDouble("duration"), 0.05)
        assertNotNull(PlayerSessionService.current?.onGetSession(androidx.media3.session.MediaSession.ControllerInfo("x")))
    }

    @Test
    fun commandsNeedTheUniActivityAndAnObjectPayload() {
        // An unknown command answers {} and a non-object payload fails JSON parsing. Without an
        // activity, open answers {}, creates no player and starts no service.
        assertEquals("{}", host.command("unknown", "{}"))
        assertThrows(JSONException::class.java) { host.command("seek", "[1]") }
        UTSAndroid.setUniActivity(null)
        assertEquals("{}", host.open(SRC))
        assertNull(CoursePlayer.activePlayer)
        assertNull(host.service)
    }

    @Test
    fun attachPlacesTheSurfaceAndCoveringDetachesIt() {
        Loopback.answer = { MockResponse().setBody(Loopback.mp4(600, 1000, 1000)) }
        host.open(SRC)
        host.await("play")
        attach()
        val origin = IntArray(2).also(content::getLocationOnScreen)
        val params = surface.layoutParams as FrameLayout.LayoutParams
        // Margins are page coordinates minus the content view's screen origin. With the origin at
        // (0, 0), left 10 and top 20 become margins 10 and 20.
        assertEquals(listOf(320, 180, 10 - origin[0], 20 - origin[1]), listOf(params.width, params.height, params.leftMargin, params.topMargin))
        assertNotNull(texture.surfaceTextureListener)
        // background hides the surface and unbinds the texture, and foreground undoes both.
        host.command("background")
        assertEquals(View.GONE, surface.visibility)
        assertNull(texture.surfaceTextureListener)
        host.command("foreground")
        assertEquals(View.VISIBLE, surface.visibility)
        assertNotNull(texture.surfaceTextureListener)
        host.pass(50)
        // The 1000×1000 picture fitted into the 320×180 box comes out 180 wide.
        assertEquals(180, surface.getChildAt(0).width)
        val widths = mutableListOf<Int>()
        surface.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> widths += view.width }
        host.command("attach", """{"mode":"mini","left":0,"top":300,"width":160,"height":90,"duration":200}""")
        host.pass(300)
        // The 200 ms move to mini passes through widths between the two sizes before settling at
        // 160.
        assertTrue(widths.any { it in 161..319 })
        assertEquals(160, surface.width)
        host.command("hide")
        assertEquals(View.GONE, surface.visibility)
    }

    @Test
    fun playAfterLongPauseAsksForRecoveryOncePerOpen() {
        // Repeated so that the second open shows the single recover is armed again by each open.
        repeat(2) {
            host.events.clear()
            host.open(SRC)
            host.await("play")
            host.command("pause")
            // This advances thirty minutes of looper time. The second play must not raise another
            // recover, and playback stays paused.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(30, TimeUnit.MINUTES)
            host.command("play")
            host.command("play")
            assertEquals(listOf("waiting", "play", "pause", "recover"), host.types())
            assertFalse(player.playWhenReady)
        }
    }

    @Test
    fun seekStaysInsideTheCourse() {
        host.open(SRC)
        host.await("play")
        // The default source is 600 s, so 100 s lands exactly and -5 clamps to 0.
        host.command("seek", """{"value":100}""")
        assertEquals(100_000L, player.currentPosition)
        host.command("seek", """{"value":-5}""")
        assertEquals(0L, player.currentPosition)
    }

    @Test
    fun theEndLatchesUntilTheNextOpen() {
        // limit 30 caps seeking at 30 000 ms. With the episode sleep armed, preview-ended reports
        // sleep true, and a seek back followed by play yields replay instead of a second play.
        host.open(SRC, ""","limit":30""")
        host.await("play")
        host.command("sleep", """{"seconds":100,"episode":true}""")
        host.command("seek", """{"value":100}""")
        assertEquals(30_000L, player.currentPosition)
        host.command("seek", """{"value":10}""")
        host.command("play")
        host.pass(500)
        assertEquals(listOf("waiting", "play", "preview-ended", "replay"), host.types())
        assertTrue(detail("preview-ended").getBoolean("sleep"))
        host.events.clear()
        // A one-second source with no limit ends plainly. The new open has dropped the episode
        // sleep, so ended carries sleep false.
        Loopback.answer = { MockResponse().setBody(Loopback.mp4(1)) }
        host.open(SRC)
        host.await("play")
        host.pass(1100)
        assertEquals(listOf("play", "ended"), host.types().filter { it == "play" || it.endsWith("ended") })
        assertFalse(detail("ended").getBoolean("sleep"))
    }

    @Test
    fun sleepPausesWhenDueAndZeroCancels() {
        host.open(SRC)
        host.await("play")
        host.command("sleep", """{"seconds":1}""")
        // Zero cancels the pending one-second timer, so playback survives 1500 ms. The next
        // one-second timer fires within 1100 ms and pauses.
        host.command("sleep", """{"seconds":0}""")
        host.pass(1500)
        assertTrue(player.isPlaying)
        host.command("sleep", """{"seconds":1}""")
        host.pass(1100)
        assertEquals(listOf("sleep", "pause"), host.types().filter { it == "sleep" || it == "pause" })
        assertFalse(player.playWhenReady)
    }

    @Test
    fun rateIsClamped() {
        host.open(SRC)
        host.await("play")
        host.command("rate", """{"value":3}""")
        // 3 clamps to 2.0 and 0.1 clamps to 0.5. At 0.5, 1000 ms of looper time advances the
        // position by 500 ms.
        assertEquals(2.0, detail("ratechange").getDouble("rate"), 0.0)
        host.command("rate", """{"value":0.1}""")
        assertEquals(0.5, detail("ratechange").getDouble("rate"), 0.0)
        val start = player.currentPosition
        host.pass(1000)
        assertEquals(500L, player.currentPosition - start)
    }

    @Test
    fun audioModeShowsTheArtInsteadOfVideo() {
        host.open(SRC)
        host.await("play")
        attach()
        host.command("audio", """{"enabled":true}""")
        assertTrue(detail("audiomode").getBoolean("enabled"))
        assertNull(texture.surfaceTextureListener)
        // In audio mode the texture is unbound and the image in the controls layer is shown.
        assertEquals(View.VISIBLE, (surface.getChildAt(1) as ViewGroup).getChildAt(0).let { it as ImageView }.visibility)
        host.command("audio", """{"enabled":false}""")
        assertNotNull(texture.surfaceTextureListener)
    }

    @Test
    fun fullscreenTurnsToLandscapeAndBack() {
        host.open(SRC)
        host.await("play")
        attach()
        val decor = host.activity.window.decorView
        host.command("fullscreen", """{"enabled":true}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        // Fullscreen requests sensor landscape, sets flags to hide the system bars and stretches
        // the surface. Leaving it restores portrait and clears the flags.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.layoutParams.width)
        host.command("fullscreen", """{"enabled":false}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        assertEquals(0, decor.systemUiVisibility)
        assertEquals(listOf(true, false), host.events.filter { it.getString("type") == "fullscreenchange" }.map { it.getJSONObject("detail").getBoolean("fullScreen") })
    }

    @Test
    fun closeReleasesEverything() {
        host.open(SRC)
        host.await("play")
        attach()
        val count = content.childCount
        host.command("close")
        assertNull(CoursePlayer.activePlayer)
        // close removes the surface from content, stops the service and clears both the active
        // player and the session service.
        assertEquals(count - 1, content.childCount)
        assertNull(host.service)
        assertNull(PlayerSessionService.current)
    }

    @Test
    fun loadErrorsGiveTheirReason() {
        val port = ServerSocket(0).use { it.localPort }
        for ((src, code, reason) in listOf(
            Triple(SRC, 403, "http-403"), Triple(SRC, 503, "network"), Triple(SRC, 404, null),
            Triple("http://127.0.0.1:$port/x.mp4", 0, "network"),
        )) {
            host.events.clear()
            Loopback.answer = { MockResponse().setResponseCode(code) }
            host.open(src)
            // 403 keeps its status as the reason, 503 and a refused connection count as network,
            // and 404 carries no reason.
            assertEquals(reason, host.await("error").getJSONObject("detail").opt("reason"))
        }
    }

    @Test
    fun transientFocusLossPausesForGood() {
        host.open(SRC)
        host.await("play")
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        val focus = shadowOf(audio).lastAudioFocusRequest.listener
        // A transient loss pauses playback, and the later gain must not resume it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        host.idle()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        host.pass(500)
        assertEquals("pause", host.types().last())
        assertFalse(player.isPlaying)
    }
}
