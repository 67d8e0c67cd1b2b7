package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.data.model.Song
import kotlin.jvm.internal.Lambda

/**
 * Maps an index to a key from its song; bad indexes throw.
 */
class PlaylistDetailItemKey(
    private val key: (Int, Song) -> Any?,
    private val items: List<Song>
) : Lambda<Any?>(1), (Int) -> Any? {
    public override fun invoke(index: Int): Any? =
        this.key.invoke(index, this.items.get(index))
}
