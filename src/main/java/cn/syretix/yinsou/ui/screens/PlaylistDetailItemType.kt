package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.data.model.Song
import kotlin.jvm.internal.Lambda

/**
 * Null for every index, so all rows share one content type.
 */
class PlaylistDetailItemType(
    private val items: List<Song>
) : Lambda<Any?>(1), (Int) -> Any? {
    public override fun invoke(position: Int): Any? {
        this.items.get(position)
        return null
    }
}
