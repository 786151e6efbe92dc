/*
 * Starts two MockWebServers once per JVM and routes the player's traffic to them through a default
 * proxy selector. https .example hosts go to tunnel, which accepts CONNECT and then serves TLS
 * with a certificate from a throwaway root. http .example hosts go to plain, and every other host
 * connects directly. Tests swap answer to shape responses, host() resets it, and mp4 builds just
 * enough of an MP4 header for the player to learn the duration and picture size.
 */
package uts.sdk.modules.syPlayer

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * The sources of the tests: hosts under .example reach `tunnel` over https, as a tunnelling proxy
 * whose certificate the JVM trusts, and `plain` over http; both are set before the player's first
 * OkHttpClient reads them. `answer` serves every request but CONNECT.
 */
object Loopback {
    const val SRC = "https://lumen-learning.example/media/lesson.mp4"
    val tunnel = MockWebServer()
    val plain = MockWebServer()
    var answer: (RecordedRequest) -> MockResponse = { MockResponse().setBody(mp4(600)) }

    init {
        // certificateAuthority(0) makes a root that may sign leaf certificates but no intermediate
        // CA.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val site = HeldCertificate.Builder().signedBy(root)
            .addSubjectAlternativeName("lumen-learning.example").addSubjectAlternativeName("other.example").build()
        // The true flag makes the server act as a tunnelling proxy, so it expects CONNECT before
        // the TLS handshake.
        tunnel.useHttps(HandshakeCertificates.Builder().heldCertificate(site, root.certificate).build().sslSocketFactory(), true)
        tunnel.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") peek() else answer(request)
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        plain.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        tunnel.start()
        plain.start()
        // The root is written to a temporary PKCS12 store, which the properties below make the
        // JVM's default trust store.
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", root.certificate) }
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit(); outputStream().use { store.store(it, "test".toCharArray()) } }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (!uri.host.endsWith(".example")) Proxy.NO_PROXY
                else (if (uri.scheme == "https") tunnel else plain).let { Proxy(Proxy.Type.HTTP, InetSocketAddress(it.hostName, it.port)) }
            )

            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
    }

    /** A host for a test, once the sources are in place. */
    fun host(): CourseHost {
        // Resets answer so that a response set by an earlier test does not leak into this one.
        answer = { MockResponse().setBody(mp4(600)) }
        return CourseHost()
    }

    /** An MP4 head: a moov box whose mvhd gives the duration and whose tkhd gives the picture size. */
    fun mp4(seconds: Int, width: Int = 1920, height: Int = 1080): Buffer {
        fun box(type: String, vararg body: ByteArray) =
            body.fold(ByteBuffer.allocate(8).putInt(8 + body.sumOf { it.size }).put(type.toByteArray()).array()) { all, part -> all + part }
        // In mvhd, the timescale 1000 at offset 12 and the duration at offset 16 give seconds.
        // mp4(600) stores 600000, which is 600 s.
        val mvhd = box("mvhd", ByteBuffer.allocate(20).putInt(12, 1000).putInt(16, seconds * 1000).array())
        // tkhd width and height are 16.16 fixed point at offsets 76 and 80, hence the shift by 16.
        val tkhd = box("tkhd", ByteBuffer.allocate(84).putInt(76, width shl 16).putInt(80, height shl 16).array())
        return Buffer().write(box("ftyp", "isom".toByteArray())).write(box("moov", mvhd, box("trak", tkhd)))
    }
}
