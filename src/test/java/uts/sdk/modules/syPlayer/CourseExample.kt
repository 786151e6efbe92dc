/*
 * Runs a text script of player commands against a CourseHost, with a CourseServer rooted at the
 * script's folder, and prints each step and every event. Blank lines and # lines are skipped.
 */
package uts.sdk.modules.syPlayer

import com.evvelio.course.CourseServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): runs the script given by -Dscript as the uni-app host would, against the
 * course server's stand-in serving the script's folder, and prints each command, its result and
 * every event. A line is `command {json}` or `wait seconds`; `$MEDIA` is the server's base URL.
 */
@RunWith(RobolectricTestRunner::class)
class CourseExample {
    @Test
    fun run() {
        val script = File(System.getProperty("script", "example/lesson.txt")).absoluteFile
        CourseServer(script.parentFile).use { server ->
            val host = CourseHost { println("event $it") }
            script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
                val line = raw.replace("\$MEDIA", server.baseUrl())
                val name = line.substringBefore(' ')
                // A line with no space gets the payload {}. For example, seek {"value":60} splits
                // into seek and {"value":60}.
                val payload = line.substringAfter(' ', "{}")
                if (name == "wait") {
                    println("wait $payload s")
                    // Seconds become looper milliseconds, so wait 1.5 passes 1500 ms.
                    host.pass((payload.toDouble() * 1000).toLong())
                } else {
                    println("> $line")
                    println("< ${host.command(name, payload)}")
                }
            }
        }
    }
}
