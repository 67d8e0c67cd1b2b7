/*
 * Turns an index-and-song key function into an index-only one by looking up the song at that
 * index.
 */
package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.data.model.Song

class PlaylistDetailItemKey(
    private val key: (Int, Song) -> Any?,
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(index, items[index])
}
