package cn.syretix.yinsou.data.net

import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 阻塞的 HttpURLConnection 调用，都放到 IO 线程上。非 2xx 视为错误。 */
object Http {
    private const val TIMEOUT_MS = 15_000
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) YinSou"

    private fun open(url: String, referer: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", USER_AGENT)
            if (referer != null) setRequestProperty("Referer", referer)
        }

    private fun HttpURLConnection.requireOk() {
        val code = responseCode
        if (code !in 200..299) error("HTTP $code：$url")
    }

    suspend fun text(url: String, referer: String? = null): String = withContext(Dispatchers.IO) {
        val conn = open(url, referer)
        try {
            conn.requireOk()
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** 不跟随跳转，返回 (状态码, Location)。 */
    suspend fun resolveRedirect(url: String, referer: String?): Pair<Int, String?> =
        withContext(Dispatchers.IO) {
            val conn = open(url, referer)
            conn.instanceFollowRedirects = false
            try {
                conn.responseCode to conn.getHeaderField("Location")
            } finally {
                conn.disconnect()
            }
        }

    /** 把 [url] 的内容写进 [sink]，边下边报 (已收, 总长)；总长未知时为 -1。 */
    suspend fun downloadTo(
        url: String,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        sink: OutputStream,
    ) = withContext(Dispatchers.IO) {
        val conn = open(url, null)
        try {
            conn.requireOk()
            val total = conn.contentLengthLong
            var got = 0L
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            conn.inputStream.use { input ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    got += n
                    onProgress(got, total)
                }
            }
            sink.flush()
        } finally {
            conn.disconnect()
        }
    }
}
