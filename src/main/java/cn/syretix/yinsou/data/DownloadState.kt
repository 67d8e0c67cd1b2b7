/*
 * Holds a batch download's counters, the current item and that item's progress.
 */
package cn.syretix.yinsou.data

data class DownloadState(
    val running: Boolean = false,
    val total: Int = 0,
    val done: Int = 0,
    val failed: Int = 0,
    val current: String = "",
    val currentProgress: Float = 0f,
    val lastResult: String? = null,
)
