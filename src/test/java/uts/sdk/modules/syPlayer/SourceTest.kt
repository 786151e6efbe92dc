/*
 * Checks the requests the player makes for media and cover art. setUp replaces Loopback's answer
 * with one that records each request and serves a redirect, a cover body of the requested size, or
 * a 600-second head. load clears the record and the events, opens with extra JSON and waits for
 * play, so each check sees only the requests of one open.
 */
package uts.sdk.modules.syPlayer

import android.widget.ImageView
import java.util.Collections
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.syPlayer.Loopback.SRC

/** What the player asks of its sources: the headers it sends and the cover art it takes. */
@RunWith(RobolectricTestRunner::class)
class SourceTest {
    private lateinit var host: CourseHost
    /**
     * Synchronized because MockWebServer records requests from its own threads.
     */
    private val seen = Collections.synchronizedList(mutableListOf<RecordedRequest>())

    @Before
    fun setUp() {
        host = Loopback.host()
        Loopback.answer = { request ->
            seen += request
            when {
                // /api/hop redirects to /files/b.mp4: the first replace gives /api/api/b.mp4, and
                // the second turns api/api into files. /hop redirects to /api/b.mp4.
                request.path!!.endsWith("/hop") -> MockResponse().setResponseCode(302).setHeader("Location", request.path!!.replace("hop", "api/b.mp4").replace("api/api", "files"))
                // A cover path ending in a number returns that many zero bytes, so /covers/10 is
                // 10 bytes.
                request.path!!.startsWith("/covers/") -> MockResponse().setBody(Buffer().write(ByteArray(request.path!!.substringAfterLast('/').toInt())))
                else -> MockResponse().setBody(Loopback.mp4(600))
            }
        }
    }

    @After
    fun tearDown() {
        host.command("close")
    }

    private fun load(src: String, extra: String) {
        seen.clear()
        host.events.clear()
        host.open(src, extra)
        host.await("play")
    }

    /** The Authorization header of each hop that loading src made. */
    private fun authorization(src: String, headers: String = """{"Authorization":"Bearer t"}"""): List<String?> {
        load(src, ""","headers":$headers""")
        return seen.map { it.getHeader("Authorization") }
    }

    @Test
    fun authorizationGoesOnlyToTheApiOverHttps() {
        // A User-Agent given in headers replaces the default one.
        assertEquals(listOf("Bearer t"), authorization("https://lumen-learning.example/api/a.mp4", """{"Authorization":"Bearer t","User-Agent":"Course/2"}"""))
        assertEquals("Course/2", seen.single().getHeader("User-Agent"))
        assertEquals(listOf("Bearer t"), authorization("https://lumen-learning.example/api/a.mp4"))
        assertEquals("LumenApp/1.0", seen.single().getHeader("User-Agent"))
        // The header goes only to https, on this host, on its default port, under the api path.
        assertEquals(listOf(null), authorization("http://lumen-learning.example/api/a.mp4"))
        assertEquals(listOf(null), authorization("https://other.example/api/a.mp4"))
        assertEquals(listOf(null), authorization("https://lumen-learning.example:8443/api/a.mp4"))
        assertEquals(listOf(null), authorization("https://lumen-learning.example/files/a.mp4"))
        // Across a redirect the header follows each hop's own URL. /api/hop gets it but
        // /files/b.mp4 does not, and /hop does not get it but /api/b.mp4 does.
        assertEquals(listOf("Bearer t", null), authorization("https://lumen-learning.example/api/hop"))
        assertEquals(listOf(null, "Bearer t"), authorization("https://lumen-learning.example/hop"))
    }

    private fun cover(url: String): ByteArray? {
        load(SRC, ""","cover":"$url"""")
        // Polls for about two seconds, since the artwork can arrive after play.
        repeat(100) {
            Thread.sleep(20)
            host.idle()
            CoursePlayer.activePlayer!!.currentMediaItem!!.mediaMetadata.artworkData?.let { return it }
        }
        return null
    }

    @Test
    fun anHttpsCoverUpToTheCapBecomesTheArtwork() {
        // Exactly 2 000 000 bytes is accepted as artwork, and audio mode then shows it.
        assertArrayEquals(ByteArray(2_000_000), cover("https://lumen-learning.example/covers/2000000"))
        host.command("attach", """{"mode":"page","left":0,"top":0,"width":320,"height":180}""")
        host.command("audio", """{"enabled":true}""")
        val controls = host.surface.getChildAt(1) as android.view.ViewGroup
        assertNotNull((controls.getChildAt(0) as ImageView).drawable)
        assertNull(cover("https://lumen-learning.example/covers/2000001"))
        // One byte more is fetched but not used, so the media and the cover make two requests.
        assertEquals(2, seen.size)
        assertNull(cover("http://lumen-learning.example/covers/10"))
        // An http cover is never requested, which leaves only the media request.
        assertEquals(1, seen.size)
    }
}
