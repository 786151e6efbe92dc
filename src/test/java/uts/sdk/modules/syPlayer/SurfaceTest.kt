/*
 * Drives the attached surface as a user would, with raw touch events for taps, long presses and
 * drags and with clicks on controls found by their content descriptions. Each test then checks the
 * events, the player position and the view state. setUp opens SRC with chapter marks, waits for
 * play and attaches a 320×180 page surface. attach passes 50 ms and rereads host.surface so that
 * later touches reach the view now laid last.
 */
package uts.sdk.modules.syPlayer

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.syPlayer.Loopback.SRC

/** Gestures on the surface and the on-screen controls, driven through the views. */
@RunWith(RobolectricTestRunner::class)
class SurfaceTest {
    private lateinit var host: CourseHost
    private lateinit var surface: FrameLayout
    private val player get() = CoursePlayer.activePlayer!!

    @Before
    fun setUp() {
        host = Loopback.host()
        // Of 150, -1 and 700, only 150 lies inside the 600-second source, so one mark remains, at
        // 150 / 600 = 0.25.
        host.open(SRC, ""","chapters":[150,-1,700]""")
        host.await("play")
        attach("page")
    }

    @After
    fun tearDown() {
        host.command("close")
    }

    private fun attach(mode: String) {
        host.command("attach", """{"mode":"$mode","left":0,"top":0,"width":320,"height":180}""")
        host.pass(50)
        surface = host.surface
    }

    private fun touch(action: Int, y: Float, x: Float = 40f) {
        val now = SystemClock.uptimeMillis()
        // Touches land at x 40 unless another x is given.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun tap() {
        touch(MotionEvent.ACTION_DOWN, 90f)
        touch(MotionEvent.ACTION_UP, 90f)
        host.idle()
    }

    /**
     * Takes the first view whose content description matches, so a repeated label resolves to the
     * earliest one in the tree.
     */
    private fun view(description: String) = ArrayList<View>().also {
        surface.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.first()

    private fun click(description: String) {
        view(description).performClick()
        host.idle()
    }

    /** The time label, first in the seek bar's row. */
    private fun time() = (view("播放进度").parent as android.view.ViewGroup).getChildAt(0) as TextView

    /**
     * The last child of the surface is the label shown during a long press.
     */
    private fun label() = surface.getChildAt(surface.childCount - 1)

    @Test
    fun tapsShowHideAndToggle() {
        val toggle = view("暂停")
        // The controls hide by themselves within 3.1 s. A tap shows them, and another tap 400 ms
        // later hides them.
        host.pass(3100)
        assertFalse(toggle.isShown)
        tap()
        assertTrue(toggle.isShown)
        host.pass(400)
        tap()
        assertFalse(toggle.isShown)
        host.pass(400)
        // Two taps 100 ms apart end with a pause event.
        tap()
        host.pass(100)
        tap()
        assertEquals("pause", host.types().last())
    }

    @Test
    fun longPressPlaysAtDoubleSpeedUntilReleased() {
        touch(MotionEvent.ACTION_DOWN, 90f)
        host.pass(500)
        assertEquals(View.VISIBLE, label().visibility)
        val start = player.currentPosition
        host.pass(1000)
        // Held down, 1000 ms of looper time advances the position by 2000 ms, which is double
        // speed.
        assertEquals(2000L, player.currentPosition - start)
        touch(MotionEvent.ACTION_UP, 90f)
        assertEquals(View.GONE, label().visibility)
        touch(MotionEvent.ACTION_DOWN, 90f)
        // Moving 60 px, from x 40 to 100, before the hold time prevents the long press, so the
        // label stays hidden. No rate event is reported in either case.
        touch(MotionEvent.ACTION_MOVE, 90f, 100f)
        host.pass(500)
        touch(MotionEvent.ACTION_UP, 90f, 100f)
        assertEquals(View.GONE, label().visibility)
        assertEquals(listOf("waiting", "play"), host.types())
    }

    @Test
    fun downwardDragIsReported() {
        touch(MotionEvent.ACTION_DOWN, 90f)
        touch(MotionEvent.ACTION_MOVE, 150f)
        // The surface follows the finger down, so moving from y 90 to y 150 offsets it by 60.
        assertEquals(60f, surface.translationY)
        touch(MotionEvent.ACTION_UP, 150f)
        touch(MotionEvent.ACTION_DOWN, 90f)
        touch(MotionEvent.ACTION_MOVE, 120f)
        touch(MotionEvent.ACTION_CANCEL, 120f)
        host.idle()
        // Cancel snaps the surface back and reports drag-cancel. drop(2) skips the waiting and
        // play events from the open.
        assertEquals(0f, surface.translationY)
        assertEquals(listOf("drag", "drag-end", "drag", "drag-cancel"), host.types().drop(2))
        assertEquals(60.0, host.events.first { it.getString("type") == "drag-end" }.getJSONObject("detail").getDouble("distance"), 0.0)
        // The drag command sets the offset directly.
        host.command("drag", """{"value":40}""")
        assertEquals(40f, surface.translationY)
    }

    @Test
    fun tapInMiniModeAsksToOpen() {
        attach("mini")
        tap()
        assertEquals("open", host.types().last())
    }

    @Test
    fun controlsDriveThePlayer() {
        click("暂停")
        click("播放")
        click("全屏")
        host.command("seek", """{"value":100}""")
        // From 100 s, forward adds 30 s and back takes away 15 s.
        click("前进 30 秒")
        assertEquals(130_000L, player.currentPosition)
        click("后退 15 秒")
        assertEquals(115_000L, player.currentPosition)
        // Five presses cycle the rate through 1.25, 1.5, 2.0, 0.8 and back to 1.0.
        repeat(5) { click("倍速") }
        click("退出全屏")
        click("收起课程")
        click("切换至音频")
        assertEquals(listOf("waiting", "play", "pause", "play", "fullscreenchange", "ratechange", "ratechange",
            "ratechange", "ratechange", "ratechange", "fullscreenchange", "collapse", "audiomode"), host.types())
        assertEquals(listOf(1.25, 1.5, 2.0, 0.8, 1.0), host.events.filter { it.getString("type") == "ratechange" }.map { it.getJSONObject("detail").getDouble("rate") })
    }

    @Test
    fun seekBarTimeAndChapterMarks() {
        host.pass(300)
        val bar = view("播放进度") as SeekBar
        // getChapters is read by reflection.
        val chapters = bar.javaClass.getDeclaredMethod("getChapters").apply { isAccessible = true }
        assertEquals(listOf(0.25f), chapters.invoke(bar))
        val y = bar.height / 2f
        // The middle of the track, between the paddings, maps to half of 600 s, within one second.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) / 2f
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { bar.dispatchTouchEvent(MotionEvent.obtain(now, now, it, x, y, 0)) }
        assertEquals(300.0, player.currentPosition / 1000.0, 1.0)
        host.pass(250)
        // After the seek, the label reads about five minutes out of ten.
        assertTrue(time().text.startsWith("5:0") && time().text.endsWith(" / 10:00"))
        // A 404 leaves no duration, so the new chapter list comes out empty and the label shows
        // zeros.
        Loopback.answer = { okhttp3.mockwebserver.MockResponse().setResponseCode(404) }
        host.open(SRC, ""","chapters":[150]""")
        host.await("error")
        attach("page")
        host.pass(300)
        assertEquals(emptyList<Float>(), chapters.invoke(view("播放进度")))
        assertEquals("0:00 / 0:00", time().text.toString())
    }
}
