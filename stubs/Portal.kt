// Stand-in for the streaming portal, which can't be had here: answers the app's login POST on
// https://streaming-portal.example/login.php from stubs/accounts.json, and, as a plain stand-in for
// the streaming server, serves a short generated PCM WAV for every stream URL that an account names.
// It listens on 127.0.0.1:443; stubs/hosts and the trust store it writes point the app at it.
package stubs

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

object Portal : Dispatcher() {
    val server = MockWebServer()
    private val accounts = JSONObject(File("stubs/accounts.json").readText())
    private val mediaPaths = accounts.keys().asSequence().map(accounts::getJSONObject).flatMap { account ->
        val videos = account.optJSONArray("videos")
        if (videos == null) sequenceOf(account.getString("stream_url"))
        else (0 until videos.length()).asSequence().map { videos.getJSONObject(it).getString("stream_url") }
    }.map { URI(it).path }.toSet()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("streaming-portal.example").build()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("portal", certificate.certificate)
            File("target/portal.p12").outputStream().use { store(it, "changeit".toCharArray()) }
        }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = URI(request.path!!).path
        if (request.method == "POST" && path == "/login.php") {
            val login = JSONObject(request.body.readUtf8())
            val account = accounts.optJSONObject(login.optString("username"))
            if (account == null || account.getString("password") != login.optString("password")) {
                return MockResponse().setBody("""{"status":"denied"}""")
            }
            val answer = JSONObject(account.toString()).put("status", "success")
            answer.remove("password")
            return MockResponse().setBody(answer.toString())
        }
        return if (path in mediaPaths) MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav())
        else MockResponse().setResponseCode(404)
    }

    /** Half a second of 8 kHz, 16-bit mono silence. */
    private fun wav(): Buffer {
        val data = 8000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        return Buffer().write(header.array()).write(ByteArray(data))
    }
}
