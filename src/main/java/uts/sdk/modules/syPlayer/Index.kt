/*
 * Connects JS callers to the native course player. Commands go through the current uni activity to
 * CoursePlayer.call, and its string result is returned. Observers are registered with
 * CoursePlayer.observe. The ByJs variants forward to the plain functions, adapting a UTSCallback
 * into a Kotlin function.
 */
package uts.sdk.modules.syPlayer

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.util.concurrent.ExecutionException
import org.json.JSONException

@Throws(InterruptedException::class, ExecutionException::class, JSONException::class)
fun nativeCourseCommand(command: String, payload: String): String {
    // When no activity is available, CoursePlayer is never called and the literal "{}" is returned
    // instead.
    val activity = UTSAndroid.getUniActivity() ?: return "{}"
    return CoursePlayer.call(activity, command, payload)
}

fun observeNativeCourse(callback: (message: String) -> Unit) {
    CoursePlayer.observe(callback)
}

@Throws(InterruptedException::class, ExecutionException::class, JSONException::class)
fun nativeCourseCommandByJs(command: String, payload: String): String {
    return nativeCourseCommand(command, payload)
}

fun observeNativeCourseByJs(callback: UTSCallback) {
    // 复用回调上已绑定的函数，没有时再包装一个转发给 JS 回调的函数
    if (callback.fnJS == null) {
        // Storing the wrapper in fnJS means later registrations with the same callback pass the
        // same function object to observeNativeCourse.
        callback.fnJS = fun(message: String) {
            callback.invoke(message)
        }
    }
    @Suppress("UNCHECKED_CAST")
    observeNativeCourse(callback.fnJS as (message: String) -> Unit)
}
