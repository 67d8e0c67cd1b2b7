/*
 * Gives every list position a null content type, though reading the list still fails for an
 * out-of-range index.
 */
package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.data.model.Song

class PlaylistDetailItemType(
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        items[position]
        return null
    }
}
