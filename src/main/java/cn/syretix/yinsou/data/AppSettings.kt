package cn.syretix.yinsou.data

/**
 * 用户偏好。
 */
data class AppSettings(
    val serverUrl: String = "",
    val preferServer: Boolean = true,
    val lyricFontSize: Int = 26,
    val floatingLyric: Boolean = false,
    val downloadTreeUri: String = "",
    val themeMode: String = "system",
    val playMode: Int = 0,
    val embeddedSidecar: Boolean = true,
)
