/*
 * Runs a local music-dl web server as a child process and publishes whether it is reachable
 * through a StateFlow of SidecarState. ensureStarted does its blocking work on a background
 * thread. That thread walks the candidate ports and does one of three things: reuses a working
 * instance, kills a stale one, or launches a new child on a free port. It then reports the outcome
 * through settle. stop and retry bump generation, so a start thread that was overtaken cannot
 * overwrite state or keep its child. effectiveUrl and diagnose only read state and probe ports;
 * they never change it.
 */
package cn.syretix.yinsou.data

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 内置 music-dl Web sidecar 的生命周期管理。二进制位于 nativeLibraryDir
 * （libmusicdl.so），运行时用 ProcessBuilder 拉起
 * `web -p <port> --no-browser`，端口候选 27183~27190。
 *
 * 优先级：若用户在设置里显式填了 serverUrl，用户的优先；否则自动用
 * sidecar 的本地地址。sidecar 未就绪时不提供地址。
 */
object MusicDlSidecar {

    private const val BINARY_NAME = "libmusicdl.so"   // 位于 nativeLibraryDir
    /**
     * Start timeout. The start thread polls every 300 ms, so this allows roughly 100 readiness
     * checks before giving up.
     */
    private const val START_TIMEOUT_MS = 30_000L

    /**
     * Published result of a start attempt. port is meaningful only when ready is true and is 0
     * otherwise; detail is the user-facing status text.
     */
    data class SidecarState(
        val ready: Boolean = false,
        val port: Int = 0,
        val detail: String = "",
    )

    private val _state = MutableStateFlow(SidecarState())
    val state: StateFlow<SidecarState> = _state.asStateFlow()

    /**
     * Set only by a start thread whose generation is still current. It stays null when an existing
     * server is reused, so stop() does not end a reused server.
     */
    private var process: Process? = null
    /**
     * Assigned just before the first launch; diagnose falls back to the same default path when it
     * is still null.
     */
    private var logFile: File? = null
    /**
     * Keeps ensureStarted idempotent. It is reset by stop, retry and any failed settle, so a later
     * call can try again.
     */
    @Volatile private var started = false
    /** Bumped by stop() and retry(): a start thread of an earlier number leaves process and state alone. */
    private var generation = 0

    /** sidecar 候选端口：27183-27190，共 8 个。 */
    fun portCandidates() = IntArray(8) { 27183 + it }

    /** 纯函数：把本地 http 代理端口渲染成传给 sidecar 子进程的代理环境变量。
     *  端口 <=0（代理未启动/不可用）返回空——sidecar 保持直连。 */
    fun proxyEnv(proxyPort: Int): Map<String, String> {
        if (proxyPort <= 0) return emptyMap()
        val url = "http://127.0.0.1:$proxyPort"
        // NO_PROXY 把 sidecar 自己的回环口排除在代理之外，免环回。
        return mapOf(
            "HTTP_PROXY" to url, "HTTPS_PROXY" to url,
            "http_proxy" to url, "https_proxy" to url,
            "NO_PROXY" to "127.0.0.1,localhost", "no_proxy" to "127.0.0.1,localhost",
        )
    }

    /** 给定用户配置的 serverUrl，返回实际该用的地址；用户没填就用
     *  就绪的 sidecar。 */
    fun effectiveUrl(configuredServerUrl: String): String? {
        // Null here means the caller should use its own configured URL, not that no server exists.
        if (configuredServerUrl.isNotBlank()) return null   // 用户自填优先，sidecar 不覆盖
        val st = _state.value
        return if (st.ready) "http://127.0.0.1:${st.port}" else null
    }

    /** 二进制是否随 APK 一起打包了（没打包就降级，不拉起）。 */
    fun binaryAvailable(context: Context): Boolean =
        File(context.applicationInfo.nativeLibraryDir, BINARY_NAME).exists()

    /** 按需拉起 sidecar（幂等，只起一次）。enabled=false 收进程。 */
    @Synchronized
    fun ensureStarted(context: Context, enabled: Boolean) {
        if (!enabled) { stop(); return }
        // started is set before the thread is spawned, so a second call arriving meanwhile does
        // not launch a second child.
        if (started) return
        started = true
        // Captured so that every settle from this thread can be dropped if stop or retry has run
        // since.
        val gen = generation
        val bin = File(context.applicationInfo.nativeLibraryDir, BINARY_NAME)
        if (!bin.exists()) {
            _state.value = SidecarState(false, 0, "未内置聚合服务（缺少二进制）")
            started = false; return
        }
        // 探活、清理残留进程、启动子进程都是阻塞 IO，放到后台线程。
        val app = context.applicationContext
        Thread {
            // 先起本地代理；未启动（端口 <=0）时 sidecar 以直连模式运行。
            val upPort = UpstreamProxy.start()
            // 逐口试：已有可用 sidecar 则复用；占口的旧实例能清掉则用本口；空闲口直接用。
            var listenPort = -1; var reuseOk = false
            // Example: 27183 is held by another program that fails the toplists probe, so the loop
            // continues; 27184 is free, so a new child is launched there.
            for (p in portCandidates()) {
                if (portOpen(p)) {
                    if (supportsToplists(p) && liveProbeOk(p)) { listenPort = p; reuseOk = true; break }
                    // Answers toplists but fails the live search: treated as a stale instance,
                    // killed, and its port taken for a new child.
                    if (supportsToplists(p) && killStaleInstance(p)) { listenPort = p; reuseOk = false; break }
                    continue
                }
                listenPort = p; reuseOk = false; break
            }
            // All eight candidates are occupied by servers that could neither be reused nor
            // killed.
            if (listenPort == -1) {
                settle(gen, SidecarState(false, 0, "启动失败：27183~27190 都被其他程序占用")); return@Thread
            }
            if (reuseOk) { settle(gen, SidecarState(true, listenPort, "运行中")); return@Thread }
            // 启动子进程，输出追加到日志文件
            val builder = runCatching {
                // Appended to, so output from earlier runs stays ahead of the tail that logTail
                // reads.
                val logF = File(app.filesDir, "musicdl-sidecar.log").also { logFile = it }
                ProcessBuilder(bin.absolutePath, "web", "-p", listenPort.toString(), "--no-browser")
                    .directory(app.filesDir).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logF))
            }.getOrElse { e ->
                settle(gen, SidecarState(false, 0, "启动失败：${e.message?.take(60) ?: e.javaClass.simpleName}")); return@Thread
            }
            builder.environment().putAll(proxyEnv(upPort))
            // upPort <= 0 means proxyEnv added nothing, so the child connects directly.
            if (upPort <= 0) UpstreamProxy.noteError("端口 27191~27195 全被占用，sidecar 以直连模式运行")
            val proc = runCatching { builder.start() }.getOrElse { e ->
                settle(gen, SidecarState(false, 0, "启动失败：${e.message?.take(60) ?: e.javaClass.simpleName}")); return@Thread
            }
            // A start that stop() or retry() has replaced meanwhile ends its child at once.
            synchronized(this) { if (gen == generation) process = proc else proc.destroy() }
            val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                // The child exited before opening its port; the exit code and the last log text go
                // into detail.
                if (!proc.isAlive) {
                    settle(gen, SidecarState(false, 0, "启动失败：进程退出（code=${proc.exitValue()}）${logTail(logFile!!)}")); return@Thread
                }
                // Readiness is only a TCP accept on the port, with no HTTP check.
                if (portOpen(listenPort)) {
                    val tag = if (upPort > 0) "" else "（本地代理未启动，直连模式）"
                    settle(gen, SidecarState(true, listenPort, "运行中$tag")); return@Thread
                }
                Thread.sleep(300)
            }
            // The child is ended on timeout so it cannot keep holding the port.
            runCatching { proc.destroy() }
            settle(gen, SidecarState(false, 0, "启动超时${logTail(logFile!!)}"))
        }.apply { name = "musicdl-sidecar"; start() }
    }

    /**
     * 杀掉占用 [port] 的旧 sidecar 进程，并在 2 秒内等端口释放。
     * 端口释放了返回 true；找不到进程、杀不掉或超时返回 false。
     */
    private fun killStaleInstance(port: Int): Boolean {
        pidForPort(port)?.let { pid ->
            try {
                // Any exception from the kill or the sleep is swallowed and the method reports
                // false.
                android.os.Process.killProcess(pid)
                val deadline = System.currentTimeMillis() + 2000
                while (System.currentTimeMillis() < deadline) {
                    if (!portOpen(port)) return true
                    Thread.sleep(100)
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    /** 通过 /proc/net/tcp(6) 找占用 [port]（LISTEN）的 sidecar 进程 pid；找不到则 null。
     *  纯读 /proc，不调 shell。 */
    private fun pidForPort(port: Int): Int? {
        // Port rendered as four uppercase hex digits to match /proc/net/tcp, for example 27183
        // becomes 6A2F.
        val hex = "%04X".format(port)
        val inodes = ArrayList<String>()
        for (path in arrayOf("/proc/net/tcp", "/proc/net/tcp6")) {
            runCatching {
                File(path).readLines().drop(1).forEach { line ->
                    val f = line.trim().split(Regex("\\s+"))
                    // In /proc/net/tcp fields, index 1 is local address:port, index 3 is state (0A
                    // is listen) and index 9 is the socket inode.
                    if (f.size > 9 && f[3] == "0A" && f[1].endsWith(":$hex")) inodes += f[9]
                }
            }
        }
        if (inodes.isEmpty()) return null
        // fd symlinks to sockets read as socket:[inode], so the inodes are wrapped into that exact
        // form.
        val targets = inodes.map { "socket:[$it]" }.toSet()
        File("/proc").listFiles()?.forEach { pidDir ->
            if (pidDir.name.all { it.isDigit() }) {
                val fd = File(pidDir, "fd")
                // fd directories of other processes that cannot be listed are skipped.
                val links = runCatching { fd.listFiles() }.getOrNull() ?: return@forEach
                for (l in links) {
                    val tgt = runCatching { android.system.Os.readlink(l.absolutePath) }.getOrNull()
                    if (tgt != null && targets.contains(tgt)) {
                        // The first process holding a matching socket decides the result. If it is
                        // not this server, null is returned without searching further.
                        val pid = pidDir.name.toIntOrNull() ?: return@forEach
                        // 只认真正的 sidecar（music-dl web -p <port>），不误杀同口的其他进程。
                        return pid.takeIf { isMusicDlWeb(it, port) }
                    }
                }
            }
        }
        return null
    }

    /** 进程是否是 music-dl web -p <port>：看 /proc/<pid>/exe 的文件名和 cmdline 参数。 */
    private fun isMusicDlWeb(pid: Int, port: Int): Boolean {
        val args = runCatching {
            // cmdline separates arguments with NUL bytes; blank pieces such as the trailing one
            // are dropped.
            File("/proc/$pid/cmdline").readBytes().toString(Charsets.UTF_8)
                .split('\u0000').filter { it.isNotBlank() }
        }.getOrNull() ?: return false
        if (args.isEmpty()) return false
        val exe = runCatching { android.system.Os.readlink("/proc/$pid/exe") }.getOrNull() ?: return false
        val base = exe.substringAfterLast('/')
        // Accepts an executable named music-dl… or the bundled library file name.
        if (!(base.startsWith("music-dl") || base.startsWith(BINARY_NAME))) return false
        if ("web" !in args) return false
        // Only the first -p with a following value is compared, for example -p 27183 matches port
        // 27183.
        for (i in args.indices) if (args[i] == "-p" && i + 1 < args.size) return args[i + 1] == port.toString()
        return false
    }

    /** 手动重试：先停现有进程再起。 */
    @Synchronized
    fun retry(context: Context, enabled: Boolean) {
        // Unlike stop, this leaves UpstreamProxy running and resets state to a blank, not-ready
        // value.
        runCatching { process?.destroy() }
        process = null
        started = false
        // Invalidates any start thread still running, so its later settle calls are ignored.
        generation++
        _state.value = SidecarState()
        // Runs under the same monitor, which is reentrant, so the restart cannot interleave with
        // another start.
        ensureStarted(context, enabled)
    }

    /**
     * 逐项诊断：二进制、当前状态、各候选端口、/music/search 探测、日志尾部、本地代理。
     * 返回中文行。
     */
    fun diagnose(context: Context): List<String> {
        // Blocks on network I/O: every listening candidate is probed for toplists and then
        // searched, with up to 12 s timeouts each.
        val out = ArrayList<String>()
        val bin = File(context.applicationInfo.nativeLibraryDir, BINARY_NAME)
        // ① 二进制
        out += "① 二进制：${if (bin.exists()) "存在" else "❌ 不存在"}（${bin.absolutePath}）"
        // Integer division truncates, so a 15.9 MB binary shows as 15MB.
        if (bin.exists()) out += "   大小 ${bin.length() / 1024 / 1024}MB，可执行位 ${bin.canExecute()}"
        // ② sidecar 自身状态
        val st = _state.value
        out += "② 当前状态：${if (st.ready) "ready 端口 ${st.port}" else "未就绪"}${if (st.detail.isBlank()) "" else "（${st.detail}）"}"
        // ③ 逐端口：有没有监听、toplists 路由是否可用
        out += "③ 端口 27183~27190："
        for (p in portCandidates()) {
            val open = portOpen(p)
            out += "   $p：${if (open) "有监听" else "空闲"}${if (open) "（toplists 路由 ${if (supportsToplists(p)) "正常" else "不可用"}）" else ""}"
        }
        // ④ 对每个在监听的端口实测一次 /music/search。
        for (p in portCandidates()) {
            if (!portOpen(p)) continue
            val (code, body) = httpProbe("http://127.0.0.1:$p/music/search?q=test&type=song&sources=netease", 12000)
            out += "④ /music/search 探测（端口 $p）：HTTP $code"
            if (body.isNotBlank()) out += "   响应开头：${body.take(80)}"
            // Also covers -1, which httpProbe returns when the connection itself failed.
            if (code !in 200..299) {
                out += "   ⚠ 搜索不可用。若响应是 upstream connect failed："
                out += "   sidecar 连不上音源上游（Android 上 Go 二进制无法做 DNS 的已知问题，"
                out += "   由本地代理解决）；当前代理：${UpstreamProxy.describe()}"
            }
        }
        // ⑤ sidecar 日志尾部（最后 120 个字符）
        val log = logFile ?: File(context.filesDir, "musicdl-sidecar.log")
        if (log.exists()) {
            val tail = logTail(log)
            out += "⑤ sidecar 日志尾部：${tail.ifBlank { "（空）" }}"
        } else {
            out += "⑤ sidecar 日志：尚无（${log.absolutePath}）"
        }
        // ⑥ 本地 HTTP 代理
        out += "⑥ 本地代理：${UpstreamProxy.describe()}"
        return out
    }

    /**
     * 对 [url] 发一次 GET，返回 (code, body)。非 2xx 时读错误流的 body。
     * 连接失败返回 (-1, 错误信息)。
     */
    private fun httpProbe(url: String, timeoutMs: Int = 6000): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // Redirects are not followed, so a 3xx code is reported as received.
            conn.instanceFollowRedirects = false
            val code = conn.responseCode
            // 2xx 读正常流，其他读错误流；读不到就当空
            val body = runCatching {
                // errorStream can be null, in which case the body is empty.
                val s = if (code in 200..299) conn.inputStream else conn.errorStream
                s?.bufferedReader()?.use { it.readText() } ?: ""
            }.getOrDefault("")
            code to body
        } catch (e: Exception) {
            -1 to (e.message ?: e.javaClass.simpleName)
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /** 已有进程是否真能服务：用 /music/search 实测一次，2xx 才算可用。 */
    private fun liveProbeOk(port: Int): Boolean {
        // Reuse requires a real 2xx search response, not just a listening port.
        val (code, _) = httpProbe("http://127.0.0.1:$port/music/search?q=test&type=song&sources=netease", 12000)
        return code in 200..299
    }

    @Synchronized
    fun stop() {
        runCatching { process?.destroy() }
        process = null
        started = false
        // Any start thread still running will now have its result dropped by settle and its child
        // destroyed.
        generation++
        // sidecar 关了，配套的本地代理也收掉。
        UpstreamProxy.stop()
        _state.value = SidecarState(false, 0, "已关闭")
    }

    /** The start thread's result, kept only while [gen] is still the current start; a failure frees the next try. */
    @Synchronized
    private fun settle(gen: Int, st: SidecarState) {
        // A result from an overtaken start is discarded.
        if (gen != generation) return
        _state.value = st
        // Clearing started on failure lets the next ensureStarted launch again; a ready result
        // keeps the guard set.
        if (!st.ready) { process = null; started = false }
    }

    private fun logTail(log: File): String =
        runCatching {
            if (!log.exists()) return@runCatching ""
            // Only the last 120 characters of trimmed log text are kept, prefixed with a colon so
            // they can be appended directly to a message.
            val t = log.readText().trim().takeLast(120)
            if (t.isBlank()) "" else "：$t"
        }.getOrDefault("")

    private fun portOpen(port: Int): Boolean = try {
        // A 500 ms connect timeout keeps the scan over eight ports short; any failure counts as a
        // closed port.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500); true }
    } catch (_: Exception) { false }

    /**
     * 就绪探针：请求 toplists 路由，2xx/3xx 或 400 视为可用的 sidecar；
     * 其他响应或连接失败则视为别的程序或旧 sidecar，不能复用。
     */
    private fun supportsToplists(port: Int): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(
                "http://127.0.0.1:$port/music/toplists?sources=netease"
            ).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.instanceFollowRedirects = false
            // Besides 2xx and 3xx, a 400 also marks the route as present.
            val code = conn.responseCode
            (code in 200..399) || code == 400
        } catch (_: Exception) {
            false
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

}
