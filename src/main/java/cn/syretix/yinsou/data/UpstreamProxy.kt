package cn.syretix.yinsou.data

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/**
 * 给内置 sidecar 子进程用的本地 HTTP 代理（127.0.0.1:27191~27195）。
 * Android 上 Go 二进制自己做不了 DNS，所以通过 HTTP(S)_PROXY 把上游请求交给这里：
 * 域名在 JVM 里解析；CONNECT 建隧道（HTTPS），绝对地址形式的请求按普通 HTTP 转发。
 */
object UpstreamProxy {

    private const val FIRST_PORT = 27191
    private const val LAST_PORT = 27195
    private const val MAX_HEAD = 64 * 1024
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val HEAD_TIMEOUT_MS = 30_000
    private const val ESTABLISHED = "HTTP/1.1 200 Connection Established\r\n\r\n"
    private const val BAD_GATEWAY = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
    private const val BAD_REQUEST = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"

    /** 不转发给上游的逐跳头（小写）；Connection 统一改成 close。 */
    private val HOP_HEADERS = setOf("proxy-connection", "proxy-authorization", "connection", "keep-alive")

    private var server: ServerSocket? = null
    @Volatile private var port = 0
    @Volatile private var lastError: String? = null

    /** 启动代理（幂等），返回监听端口；27191~27195 都占用时返回 -1。 */
    @Synchronized
    fun start(): Int {
        if (server != null) return port
        var failure = ""
        for (p in FIRST_PORT..LAST_PORT) {
            val ss = try {
                bindLoopback(p)
            } catch (e: Exception) {
                failure = e.message ?: e.javaClass.simpleName
                continue
            }
            server = ss
            port = p
            thread(isDaemon = true, name = "upstream-proxy") { acceptLoop(ss) }
            return p
        }
        noteError("端口 $FIRST_PORT~$LAST_PORT 都无法监听：$failure")
        return -1
    }

    /** 关闭监听（accept 循环随之结束）；已建立的连接各自收尾。lastError 保留。 */
    @Synchronized
    fun stop() {
        val ss = server ?: return
        server = null
        port = 0
        runCatching { ss.close() }
    }

    fun noteError(msg: String) { lastError = msg }

    /** 一行中文状态，供诊断页显示。 */
    fun describe(): String {
        val p = port
        val status = if (p > 0) "运行中（127.0.0.1:$p）" else "未运行"
        val err = lastError
        return if (err.isNullOrBlank()) status else "$status；最近错误：$err"
    }

    private fun bindLoopback(p: Int): ServerSocket {
        val ss = ServerSocket()
        try {
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), p), 50)
            return ss
        } catch (e: Exception) {
            runCatching { ss.close() }
            throw e
        }
    }

    private fun acceptLoop(ss: ServerSocket) {
        try {
            while (true) {
                val client = ss.accept()
                thread(isDaemon = true, name = "upstream-proxy-conn") { serve(client) }
            }
        } catch (e: Exception) {
            // stop() 关掉 ServerSocket 时 accept 会抛异常，属正常结束。
            if (!ss.isClosed) noteError("accept 失败：${e.message}")
        } finally {
            runCatching { ss.close() }
            synchronized(this) { if (server === ss) { server = null; port = 0 } }
        }
    }

    private fun serve(client: Socket) {
        try {
            // 缓冲流读请求头时可能顺带读进请求体，之后的转发也必须从它读。
            val input = BufferedInputStream(client.getInputStream())
            client.soTimeout = HEAD_TIMEOUT_MS
            val head = readHead(input) ?: return reply(client, BAD_REQUEST)
            client.soTimeout = 0
            val lines = head.removeSuffix("\r\n\r\n").split("\r\n")
            val parts = lines.first().split(' ')
            if (parts.size != 3) return reply(client, BAD_REQUEST)
            val (method, target, version) = parts
            when {
                method.equals("CONNECT", ignoreCase = true) -> tunnel(client, input, target)
                target.startsWith("http://", ignoreCase = true) ->
                    forward(client, input, method, target, version, lines.drop(1))
                else -> reply(client, BAD_REQUEST)
            }
        } catch (_: Exception) {
            // 连接中途断开等：直接收尾。
        } finally {
            runCatching { client.close() }
        }
    }

    /** 逐字节读到 "\r\n\r\n" 为止（ISO-8859-1）；提前断开或超过 64 KiB 返回 null。 */
    private fun readHead(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var last4 = 0
        while (buf.size() < MAX_HEAD) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            last4 = (last4 shl 8) or b
            if (last4 == 0x0D0A0D0A) return String(buf.toByteArray(), Charsets.ISO_8859_1)
        }
        return null
    }

    /** CONNECT host:port：连上后回 200，然后双向透传。 */
    private fun tunnel(client: Socket, input: InputStream, target: String) {
        val upstream = try {
            val p = target.substringAfterLast(':', "").toIntOrNull() ?: throw IOException("缺少端口")
            open(target.substringBeforeLast(':'), p)
        } catch (e: Exception) {
            noteError("CONNECT $target 失败：${e.message ?: e.javaClass.simpleName}")
            return reply(client, BAD_GATEWAY)
        }
        upstream.use {
            client.getOutputStream().apply { write(ESTABLISHED.toByteArray(Charsets.ISO_8859_1)); flush() }
            relay(client, input, upstream)
        }
    }

    /** 绝对地址形式的请求：改写成 "METHOD /path?q VERSION" 发给上游，再双向透传到结束。 */
    private fun forward(
        client: Socket, input: InputStream,
        method: String, target: String, version: String, headers: List<String>,
    ) {
        val upstream = try {
            val uri = URI(target)
            val host = uri.host ?: throw IOException("地址里没有主机名")
            val path = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
            val request = buildString {
                append(method).append(' ').append(path).append(' ').append(version).append("\r\n")
                for (h in headers) {
                    if (h.isEmpty() || h.substringBefore(':').trim().lowercase() in HOP_HEADERS) continue
                    append(h).append("\r\n")
                }
                append("Connection: close\r\n\r\n")
            }
            open(host, if (uri.port > 0) uri.port else 80, request.toByteArray(Charsets.ISO_8859_1))
        } catch (e: Exception) {
            noteError("$method $target 失败：${e.message ?: e.javaClass.simpleName}")
            return reply(client, BAD_GATEWAY)
        }
        relay(client, input, upstream)
    }

    /** 在 JVM 里解析域名再连接（10 秒超时），连上后先发出 [request]（若有）。 */
    private fun open(host: String, port: Int, request: ByteArray? = null): Socket {
        val socket = Socket()
        try {
            val address = InetAddress.getByName(host.removeSurrounding("[", "]"))
            socket.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
            if (request != null) socket.getOutputStream().apply { write(request); flush() }
            return socket
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw e
        }
    }

    /** 另起线程搬 client→upstream，当前线程搬 upstream→client；任一方向结束（对端断开或被关）就关掉两端。 */
    private fun relay(client: Socket, clientIn: InputStream, upstream: Socket) {
        val closeBoth = {
            runCatching { client.close() }
            runCatching { upstream.close() }
        }
        try {
            val upOut = upstream.getOutputStream()
            thread(isDaemon = true, name = "upstream-proxy-pump") {
                runCatching { clientIn.copyTo(upOut) }
                closeBoth()
            }
            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
        } finally {
            closeBoth()
        }
    }

    private fun reply(client: Socket, response: String) {
        runCatching { client.getOutputStream().apply { write(response.toByteArray(Charsets.ISO_8859_1)); flush() } }
    }
}
