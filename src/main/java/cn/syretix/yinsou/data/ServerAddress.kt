/*
 * Normalizes a typed server address into a URL, extracts its host, and turns network error
 * messages into Chinese hints. friendlyError first uses hostOf through isLoopback, so a loopback
 * address gets the loopback hint whatever the message says.
 */
package cn.syretix.yinsou.data

/**
 * 局域网 "自己的服务器" 地址的规范化与诊断。
 *
 * Android 的 127.0.0.1 / localhost 指的是**手机自己**，而 music-dl 跑在电脑上，
 * 所以局域网模式应填电脑的 IP（如 http://192.168.1.10:27183）。
 */
object ServerAddress {

    /** 规范化用户输入：去首尾空白、补默认 scheme、去尾部斜杠。 */
    fun normalize(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return ""
        val withScheme = when {
            t.lowercase().startsWith("http://") -> "http://" + t.substring(7)
            t.lowercase().startsWith("https://") -> "https://" + t.substring(8)
            else -> "http://$t"
        }
        return withScheme.trimEnd('/')
    }

    /** 提取 host（去 scheme、端口、斜杠、IPv6 的方括号）。 */
    fun hostOf(url: String): String {
        // With the default argument, input without "://" is kept whole rather than emptied.
        val noScheme = url.substringAfter("://", url)
        val hostPort = noScheme.substringBefore('/')
        // IPv6: [::1]:27183
        if (hostPort.startsWith("[")) return hostPort.substringBefore(']').removePrefix("[")
        return hostPort.substringBefore(':')
    }

    /** 是否指向本机回环地址。 */
    fun isLoopback(url: String): Boolean {
        val h = hostOf(url).lowercase()
        return h == "localhost" || h == "::1" || h.startsWith("127.")
    }

    /**
     * 把网络异常转成人能看懂的中文提示。识别回环地址给出明确指引，
     * 因为 127.0.0.1 / localhost 在手机上指手机自身。
     */
    fun friendlyError(url: String, message: String?): String = when {
        isLoopback(url) ->
            "127.0.0.1 / localhost 指的是手机自己。music-dl 跑在电脑上，请填电脑的局域网 IP，" +
                "例如 http://192.168.1.10:27183（在电脑上用 ip addr / ipconfig 查看）"
        // The branches are tested in order and the first match wins; each contains check ignores
        // case.
        message?.contains("Failed to connect", true) == true ||
            message?.contains("ECONNREFUSED", true) == true ->
            "连不上：确认电脑上 music-dl 已在运行、防火墙放行了该端口，且手机和电脑连的是同一个 Wi-Fi"
        message?.contains("timeout", true) == true ->
            "连接超时：检查网络与端口号是否填对"
        message?.contains("Unable to resolve host", true) == true ||
            message?.contains("UnknownHost", true) == true ->
            "地址无效：请填形如 http://192.168.1.10:27183 的地址"
        else -> "连接失败：${(message ?: "").take(80).ifEmpty { "未知错误" }}"
    }
}
