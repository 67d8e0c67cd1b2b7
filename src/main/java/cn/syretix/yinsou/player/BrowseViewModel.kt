package cn.syretix.yinsou.player

import cn.syretix.yinsou.data.ServerAddress
import cn.syretix.yinsou.data.source.SourceUnavailable

/**
 * Friendly error string for browse/playback surfaces.
 */
internal fun Throwable.friendly(): String = when (this) {
    is SourceUnavailable -> message ?: "不可用"
    else -> ServerAddress.friendlyError("", message)
}
