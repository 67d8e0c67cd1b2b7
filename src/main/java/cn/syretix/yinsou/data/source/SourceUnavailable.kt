package cn.syretix.yinsou.data.source

/**
 * Thrown when a song's source is not available; its message is shown to the
 * user as is.
 */
class SourceUnavailable(message: String) : Exception(message)
