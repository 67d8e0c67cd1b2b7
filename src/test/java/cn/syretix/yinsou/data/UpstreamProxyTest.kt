/*
 * Runs a local HTTP echo server on a free port and checks UpstreamProxy against it. Plain proxied
 * requests must be forwarded and CONNECT must open a raw tunnel. Unreachable targets and relative
 * request lines must be refused with a status and recorded in describe(). The echo reply is the
 * method, URI and body, so the assertions show exactly what reached the server.
 */
package cn.syretix.yinsou.data

import com.sun.net.httpserver.HttpServer
import java.net.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UpstreamProxyTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = "${ex.requestMethod} ${ex.requestURI} ${String(ex.requestBody.readBytes())}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val port = server.address.port

    @After fun tearDown() { UpstreamProxy.stop(); server.stop(0) }

    /** Sends pieces to the proxy, each after the tunnel opens; returns the rest of its answer. */
    private fun raw(proxy: Int, vararg send: String) = Socket("127.0.0.1", proxy).use { s ->
        val input = s.getInputStream().bufferedReader()
        // Each piece after the first waits for the "200 Connection Established" line, so it only
        // goes out through an open tunnel.
        send.forEachIndexed { i, it -> if (i > 0) assertEquals("HTTP/1.1 200 Connection Established", input.readLine()); s.getOutputStream().write(it.toByteArray()) }
        // readText returns only after the proxy or the upstream server closes the socket.
        input.readText()
    }

    @Test fun forwardsPlainRequestsAndTunnels() {
        val proxy = UpstreamProxy.start()
        assertTrue(proxy in 27191..27195)
        val conn = URL("http://localhost:$port/a?q=1").openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy))) as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("ping".toByteArray()) }
        assertEquals("POST /a?q=1 ping", String(conn.inputStream.readBytes()))
        // Through the tunnel the server sees the request line unchanged, and the GET has no body,
        // so the echo ends with "GET /t ". The leading CRLF is the blank line after the tunnel's
        // status line, which raw left unread.
        val tunneled = raw(proxy, "CONNECT localhost:$port HTTP/1.1\r\n\r\n", "GET /t HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n")
        assertTrue(tunneled, tunneled.startsWith("\r\nHTTP/1.1 200") && tunneled.endsWith("GET /t "))
    }

    @Test fun refusesWhatItCannotServe() {
        val proxy = UpstreamProxy.start()
        // Binding and then closing port 0 gives a port with nothing listening, so CONNECT to it
        // must fail with 502.
        val closed = ServerSocket(0).use { it.localPort }
        assertTrue(raw(proxy, "CONNECT localhost:$closed HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502"))
        assertTrue(UpstreamProxy.describe().startsWith("运行中（127.0.0.1:$proxy）；最近错误：CONNECT localhost:$closed 失败"))
        // A request line without an absolute URL gets 400.
        assertTrue(raw(proxy, "GET /relative HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400"))
        UpstreamProxy.stop()
        assertTrue(UpstreamProxy.describe().startsWith("未运行；"))
    }
}
