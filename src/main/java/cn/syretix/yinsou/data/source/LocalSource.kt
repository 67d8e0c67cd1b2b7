/*
 * Reads the device's music through MediaStore and presents it as a MusicSource whose songs carry
 * the MediaStore row id as a string. scan queries the audio table on the IO dispatcher and builds
 * Song objects; search and playUrl both depend on that result, search by filtering it and playUrl
 * by parsing the id back into a content URI. deepScan walks storage directories and hands audio
 * paths to MediaScannerConnection so that later scan calls can see them. No state is kept between
 * calls apart from the context provider.
 */
package cn.syretix.yinsou.data.source

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.provider.MediaStore
import cn.syretix.yinsou.data.model.Song
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从设备 MediaStore 取本地音乐。
 *
 * 每次调用都直接查询 MediaStore，不保留快照。
 */
class LocalSource(
    // Context 暂不可用时返回 null，此时扫描结果为空
    private val contextProvider: () -> Context?
) : MusicSource {

    /**
     * Same value as the companion ID, which scan also stamps on every Song as its source, so songs
     * can be traced back to this source.
     */
    override val id = ID
    override val label = "本地音乐"

    suspend fun scan(): List<Song> = withContext(Dispatchers.IO) {
        val ctx = contextProvider() ?: return@withContext emptyList()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION
        )
        // Keeps only rows that MediaStore flags as music; the clause has no placeholders, so the
        // selection arguments are null.
        val sel = "${MediaStore.Audio.Media.IS_MUSIC} != 0"

        // 按标题忽略大小写升序排列；查询失败时返回空列表
        runCatching {
            // Both an exception and a null cursor end up as an empty list through
            // getOrNull().orEmpty().
            ctx.contentResolver
                .query(uri, projection, sel, null, "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC")
                ?.use { c ->
                    val iId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val iTitle = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                    val iArtist = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                    val iAlbum = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                    val iDuration = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)

                    // Presized to the cursor's row count, so the list does not grow while rows are
                    // added.
                    val list = ArrayList<Song>(c.count)
                    while (c.moveToNext()) {
                        // A null or blank title becomes the placeholder title, so every Song has a
                        // non-empty title.
                        val title = c.getString(iTitle)?.takeIf { it.isNotBlank() } ?: "未知曲目"
                        // An artist that is null, blank or "<unknown>" (any case) becomes ""; an
                        // album is only cleared when it is null or "<unknown>", so a blank album
                        // is kept.
                        list += Song(
                            id = c.getLong(iId).toString(),
                            title = title,
                            artist = c.getString(iArtist)?.takeIf { it.isNotBlank() && !it.equals("<unknown>", true) } ?: "",
                            album = c.getString(iAlbum)?.takeIf { !it.equals("<unknown>", true) } ?: "",
                            durationMs = c.getLong(iDuration),
                            source = ID
                        )
                    }
                    list
                }
        }.getOrNull().orEmpty()
    }

    /**
     * 兜底深扫：绕过 MediaStore，直接遍历外部存储根目录下的候选目录和看起来像音乐目录的子目录，
     * 把能识别为音频的文件绝对路径交给 [MediaScannerConnection.scanFile] 让媒体库立即收录。
     *
     * 返回被提交的文件数。
     */
    suspend fun deepScan(): Int = withContext(Dispatchers.IO) {
        val ctx = contextProvider() ?: return@withContext 0
        val root = Environment.getExternalStorageDirectory() ?: return@withContext 0
        val roots = buildList {
            // Candidate paths are added whether they exist or not; the isDirectory check in the
            // walk loop drops missing ones.
            LocalScanRules.CANDIDATE_DIRS.forEach { add(File(root, it)) }
            // If listing the root fails, only the candidate directories are walked.
            runCatching {
                root.listFiles()
                    ?.filter { it.isDirectory && LocalScanRules.looksLikeMusicDir(it.name) }
                    ?.let { addAll(it) }
            }
        }
        val toScan = ArrayList<String>(256)
        for (dir in roots) if (dir.isDirectory) walk(toScan, dir, 0)
        if (toScan.isEmpty()) return@withContext 0
        // Paths are submitted without MIME types or a callback, so the returned count is files
        // submitted, not files indexed.
        MediaScannerConnection.scanFile(ctx, toScan.toTypedArray(), null, null)
        toScan.size
    }

    private fun walk(out: ArrayList<String>, dir: File, depth: Int) {
        // Top directories start at depth 0, so folders nested up to four levels below them are
        // listed; for example, Music/a/b/c/d is read, but its subfolders are not.
        if (depth > 4 || out.size >= MAX_SUBMIT) return
        val files = runCatching { dir.listFiles() }.getOrNull() ?: return
        for (f in files) {
            // The limit is checked again for each entry, so the list stops at exactly MAX_SUBMIT
            // paths even in the middle of a directory.
            if (out.size >= MAX_SUBMIT) return
            when {
                f.isDirectory -> walk(out, f, depth + 1)
                LocalScanRules.isAudioFile(f.name) -> out += f.absolutePath
            }
        }
    }

    /**
     * Runs a fresh MediaStore query on every call; a blank keyword returns the first limit songs
     * in title order.
     */
    override suspend fun search(keyword: String, limit: Int): List<Song> {
        val all = scan()
        if (keyword.isBlank()) return all.take(limit)
        val q = keyword.trim()
        // Case-insensitive match on the trimmed keyword against title or artist only; album is not
        // searched.
        return all.filter { it.title.contains(q, true) || it.artist.contains(q, true) }.take(limit)
    }

    override suspend fun playUrl(song: Song): String? {
        // A non-numeric id gives null; id "42" gives the external audio content URI with 42
        // appended.
        return song.id.toLongOrNull()?.let { contentId ->
            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentId).toString()
        }
    }

    /**
     * Returns an empty string, not null.
     */
    override suspend fun lyric(song: Song): String? = ""

    companion object {
        const val ID = "local"
        /** 提交给 MediaScanner 的最大文件数 */
        private const val MAX_SUBMIT = 2000
    }
}
