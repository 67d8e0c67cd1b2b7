/*
 * Feeds small HTML fragments to HtmlParsers and checks the model objects built from song, playlist
 * and toplist cards. The fragments carry the shapes the parsers read: data- attributes on song
 * cards, an onclick navigation URL on playlist cards, and an href query on toplist cards. &amp; is
 * left escaped, as it appears in markup.
 */
package cn.syretix.yinsou.data

import cn.syretix.yinsou.data.source.HtmlParsers
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pages shaped like the music-dl server's (and its stand-in's). */
class HtmlParsersTest {
    @Test
    fun songCardsSkipLocalAndIdlessCardsAndConvertSeconds() {
        val html = """
            <li class="song-card" data-id="186016" data-source="NetEase" data-name="晴天" data-artist="周杰伦"
                data-album="叶惠美" data-duration="269.5" data-cover="/static/cover/186016.png"></li>
            <li class="song-card" data-id="" data-source="kuwo" data-name="无 id"></li>
            <li class="song-card" data-id="9" data-source="local-files" data-name="本地"></li>
        """
        val songs = HtmlParsers.absolutizeCovers(HtmlParsers.songCards(html), "http://h:1")
        // Of the three cards only the first survives: the card with an empty data-id is dropped,
        // and so is the card from the local-files source.
        assertEquals(1, songs.size)
        val s = songs[0]
        // The source is lower-cased, and data-duration seconds become milliseconds: 269.5 s gives
        // 269500 ms.
        assertEquals(listOf("186016", "晴天", "周杰伦", "叶惠美", "netease"), listOf(s.id, s.title, s.artist, s.album, s.source))
        assertEquals(269_500L, s.durationMs)
        assertEquals("http://h:1/static/cover/186016.png", s.cover)
    }

    @Test
    fun playlistCardsReadTheLinkAndTrackCountOnce() {
        val card = """<div class="playlist-card" onclick="navigateTo('/music/playlist?id=7001&amp;source=kuwo&amp;name=%E5%8D%8E%E8%AF%AD')">
            <img src="/c.png"><div class="playlist-title">华语</div><div class="playlist-author">夜猫子</div><span>12 首</span></div>"""
        // The same card given twice yields one playlist. The id and source come from the decoded
        // query of the onclick URL, and the track count comes from the "12 首" text.
        val lists = HtmlParsers.playlistCards(card + card)
        assertEquals(1, lists.size)
        val p = lists[0]
        assertEquals(listOf("7001", "华语", "kuwo", "夜猫子", "/c.png"), listOf(p.id, p.name, p.source, p.creator, p.cover))
        assertEquals(12, p.trackCount)
        assertEquals("playlist", p.kind)
    }

    @Test
    fun toplistCardsReadIdCountFrequencyAndPlays() {
        val html = """<a class="toplist-card" href="/music/toplist_songs?source=netease&amp;toplist_id=19723756&amp;toplist_name=%E9%A3%99%E5%8D%87%E6%A6%9C">
            <img src="/t.png"><div class="toplist-title">飙升榜</div><span class="toplist-freq-tag">每天更新</span>
            <span><i class="fa-headphones"></i> 1.2万</span><span>3 首</span></a>
            <a class="toplist-card" href="/music/toplist_songs?source=netease"><div class="toplist-title">无 id</div></a>"""
        // The second card has no toplist_id and is dropped. From the first card, the frequency
        // tag, the play count after the headphones icon and the track count are read.
        val tops = HtmlParsers.toplists(html)
        assertEquals(1, tops.size)
        val t = tops[0]
        assertEquals(listOf("19723756", "飙升榜", "netease", "每天更新", "1.2万", "toplist"), listOf(t.id, t.name, t.source, t.updateFrequency, t.playCount, t.kind))
        assertEquals(3, t.trackCount)
    }
}
