/*
 * Stands in one Robolectric activity as the uni-app page so tests can drive the player the way
 * JavaScript would. The init block registers the activity and an observer that parses each event
 * into events. command forwards to nativeCourseCommandByJs, then mirrors any service start or stop
 * the player asked Android for, then idles the looper. pass, idle and await move the main looper
 * forward so posted work and worker-thread loads can land. Tests create one host each and read
 * events, surface and service after their commands.
 */
package uts.sdk.modules.syPlayer

import android.app.Activity
import android.widget.FrameLayout
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does the uni-app host's part, for the example and the tests: gives UTSAndroid an activity, binds
 * an observer through observeNativeCourseByJs, sends commands, lets time pass, and starts and
 * stops PlayerSessionService when the player asks Android to.
 */
class CourseHost(private val print: ((String) -> Unit)? = null) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = mutableListOf<JSONObject>()
    /**
     * Only command sets this. It stays null until the player starts PlayerSessionService and
     * becomes null again once it stops it.
     */
    var service: ServiceController<PlayerSessionService>? = null
        private set

    init {
        UTSAndroid.setUniActivity(activity)
        observeNativeCourseByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                events.add(JSONObject(args[0] as String))
                print?.invoke(args[0] as String)
            }
        })
    }

    /** The page's content view, and the player's surface laid last over it. */
    val content get() = activity.findViewById<FrameLayout>(android.R.id.content)!!
    val surface get() = content.getChildAt(content.childCount - 1) as FrameLayout

    fun command(name: String, payload: String = "{}"): String {
        val result = nativeCourseCommandByJs(name, payload)
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Checked after every command, so a service the player asked for is created and given one
        // start command before the looper idles.
        application.nextStartedService?.let {
            service = Robolectric.buildService(PlayerSessionService::class.java, it).create().startCommand(0, 1)
        }
        application.nextStoppedService?.let {
            service?.destroy()
            service = null
        }
        idle()
        return result
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets milliseconds pass on the main looper and SystemClock, with real moments for loads. */
    fun pass(milliseconds: Long) {
        // Advances in steps of at most 50 ms with a 2 ms real sleep before each. For example,
        // pass(120) runs steps of 50, 50 and 20 ms, which lets worker threads deliver in between.
        var left = milliseconds
        while (left > 0) {
            Thread.sleep(2)
            val step = minOf(left, 50L)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            left -= step
        }
    }

    /** Waits in real time for the first event of this type, which a load on a worker thread may bring. */
    fun await(type: String): JSONObject {
        // Tries up to 500 rounds of 10 ms, about five seconds of real time. It returns the first
        // matching event, so callers clear events before opening again.
        repeat(500) {
            idle()
            events.firstOrNull { it.getString("type") == type }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $type event in ${types()}")
    }

    /** The types of the events so far, less the ticker's timeupdate. */
    fun types() = events.map { it.getString("type") }.filter { it != "timeupdate" }

    /**
     * extra is spliced inside the JSON object, so it must begin with a comma, as in ,"limit":30.
     */
    fun open(src: String, extra: String = "") =
        command("open", """{"id":"c1","src":"$src","title":"Lesson","autoplay":true$extra}""")
}
