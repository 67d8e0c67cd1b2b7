/*
 * The exception states why no playable address exists; the message depends on reason, and any
 * non-blank detail is appended in full-width parentheses.
 */
package cn.syretix.yinsou.data.source

/**
 * 音乐源无法给出可播放地址。区分原因（无版权 ≠ 请求失败），
 * 并把可选的细节附在消息末尾。
 */
class PlaybackUnavailable(val reason: Reason, detail: String = "") :
    Exception(
        when (reason) {
            Reason.NO_COPYRIGHT -> "该曲目暂无版权或需付费，无法播放"
            Reason.REQUEST_FAILED -> "音乐接口请求失败，请检查网络或服务器地址"
        } + if (detail.isBlank()) "" else "（$detail）"
    ) {
    enum class Reason { NO_COPYRIGHT, REQUEST_FAILED }
}
