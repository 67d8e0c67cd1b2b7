/*
 * Downloads a batch of songs one at a time into a directory the user picked through SAF, and
 * publishes progress and a final summary through a StateFlow. start checks the directory, then
 * launches one coroutine that calls saveOne for each song. saveOne picks a source for the song; if
 * that source cannot supply audio, it finds a playable alternative and downloads that from the
 * server source. It then streams the audio into a new document and passes the file to the media
 * scanner. One tried-key set is shared by the loop, saveOne and the AlternativeFinder for the
 * whole batch.
 */
package cn.syretix.yinsou.data

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.data.net.Http
import cn.syretix.yinsou.data.source.AlternativeFinder
import cn.syretix.yinsou.data.source.MusicSource
import cn.syretix.yinsou.data.source.SourceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 把歌曲一首一首下载到用户用 SAF 选的文件夹里。
 *
 * 当前源取不到音频时，找一首能播的替身，从服务器源下它的音频。
 */
class DownloadManager(private val context: Context) {

    /** 作用域用 SupervisorJob，跑在 IO 线程上。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only this class writes this state, mostly from the IO coroutine.
     */
    private val _state = MutableStateFlow(DownloadState())
    val state: StateFlow<DownloadState> = _state.asStateFlow()

    /** 清掉上一次的结果总结。 */
    fun clearResult() {
        _state.update { it.copy(lastResult = null) }
    }

    /** [treeUri] 是用户选的目录；[registry] 由调用方传入。 */
    fun start(songs: List<Song>, treeUri: String, registry: SourceRegistry) {
        if (songs.isEmpty()) return
        // A start call made while a batch is running is ignored, not queued.
        if (_state.value.running) return
        if (treeUri.isBlank()) {
            // Replaces the whole state instead of copying it, so counters left from an earlier
            // batch are reset along with the message.
            _state.update {
                DownloadState(lastResult = "还没有选择下载目录，请先到「设置 → 下载」里选一个文件夹")
            }
            return
        }
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
        if (tree == null || !tree.canWrite()) {
            _state.update {
                DownloadState(lastResult = "下载目录不可写，请重新选择（授权可能已失效）")
            }
            return
        }

        // Set before the launch so observers see running and total at once.
        _state.value = DownloadState(running = true, total = songs.size)
        scope.launch {
            var ok = 0
            var skipped = 0
            var failed = 0
            var lastError: String? = null
            // 试过找替身的歌的键，和 AlternativeFinder 共用。
            val tried = mutableSetOf<String>()
            val finder = AlternativeFinder(registry, tried)
            songs.forEachIndexed { index, song ->
                _state.update { it.copy(done = index, current = song.title, currentProgress = 0f) }
                try {
                    saveOne(tree, song, registry, songs, finder, tried)
                    ok++
                } catch (t: Throwable) {
                    // Skips do not overwrite lastError, so the summary names the last real
                    // failure.
                    if (t is NoAlternativeException) skipped++
                    else {
                        failed++
                        lastError = "${song.title}：${t.friendly()}"
                    }
                }
                _state.update { it.copy(done = index + 1, failed = failed) }
            }
            // With ok=2, skipped=1 and failed=0, the second branch is used. With ok=0 and
            // failed=3, only the last error is reported.
            val result = when {
                failed == 0 && skipped == 0 -> "已下载 $ok 首到所选目录"
                failed == 0 -> "已下载 $ok 首，跳过 $skipped 首（当前源取不到音频，也没有其他可用版本）"
                ok == 0 -> "下载失败：$lastError"
                else -> "完成 $ok 首，失败 $failed 首，跳过 $skipped 首（$lastError）"
            }
            _state.update {
                it.copy(running = false, current = "", currentProgress = 0f, lastResult = result)
            }
        }
    }

    /**
     * 走完后备仍然没有能播的版本时抛出；记为跳过，不算进失败数。
     */
    private class NoAlternativeException(song: Song) :
        Exception("「${song.title}」取不到音频，也没有其他可用版本")

    /**
     * 把一首歌落成文件。当前源取不到音频就找一首能播的替身，从服务器源下它的地址。
     */
    private suspend fun saveOne(
        tree: DocumentFile,
        song: Song,
        registry: SourceRegistry,
        batch: List<Song>,
        finder: AlternativeFinder,
        triedKeys: MutableSet<String>,
    ) {
        /**
         * error throws IllegalStateException, and friendly keeps that message in full.
         */
        var source: MusicSource = registry.forSong(song)
            ?: error("这首歌来自「${song.source}」，需要先配置服务器地址")
        var track = song
        // 检查出错也当作不可用。
        if (!runCatching { source.inspectAvailable(track) }.getOrDefault(false)) {
            // 记下这首试过后备的键。
            triedKeys += track.key
            // The key is recorded before the search, so the finder, which holds the same set, can
            // see it.
            track = finder.findPlayable(track, batch) ?: throw NoAlternativeException(song)
            // The alternative is always downloaded from the server source, not from the song's own
            // source.
            source = registry.serverSource()
        }
        val url = source.downloadUrl(track)
            ?: error("拿不到下载地址")

        /**
         * The name comes from the track actually downloaded, so an alternative is saved under its
         * own name.
         */
        val name = DownloadFileNames.of(track)
        // 同名旧文件先删掉，免得目录里留两份。
        tree.findFile(name)?.delete()
        val file = tree.createFile("audio/mpeg", name)
            ?: error("无法在所选目录创建文件")

        try {
            val contentResolver = context.contentResolver
            withContext(Dispatchers.IO) {
                val out = contentResolver.openOutputStream(file.uri) ?: error("无法写入文件")
                // Progress is got divided by total, from 0 to 1. If the total is not positive, the
                // value stays at 0.
                out.use { stream ->
                    // 直进输出流、不落临时文件。
                    Http.downloadTo(url, onProgress = { got, total ->
                        if (total > 0) _state.update { it.copy(currentProgress = got.toFloat() / total) }
                    }, sink = stream)
                }
            }
        } catch (t: Throwable) {
            // 失败留下的残缺文件要收掉。
            runCatching { file.delete() }
            // Rethrown after cleanup so the loop in start counts the song as failed.
            throw t
        }

        // SAF 写出去的文件要扫一下才进得了媒体库。
        scanIntoMediaStore(file)
    }

    /**
     * 把落地的文件交给系统扫描。只有文档的 uri 到真实路径能解出来才扫（见 [SafPaths]），
     * 解不出来或出错就静默跳过。
     */
    private fun scanIntoMediaStore(file: DocumentFile) {
        runCatching {
            // A null path returns from the whole function without scanning. runCatching swallows
            // exceptions from getDocumentId or the scanner.
            val path = SafPaths.absolutePath(DocumentsContract.getDocumentId(file.uri)) ?: return
            MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf("audio/mpeg"), null)
        }
    }

    /**
     * IllegalArgument and IllegalState messages are kept whole. Other messages are cut to 80
     * characters, or replaced by the class name when there is no message.
     */
    private fun Throwable.friendly(): String = when (this) {
        is IllegalArgumentException, is IllegalStateException -> message.orEmpty()
        else -> message?.take(80) ?: javaClass.simpleName
    }

    companion object {
        @Volatile private var instance: DownloadManager? = null
        fun from(context: Context): DownloadManager = instance ?: synchronized(this) {
            instance ?: DownloadManager(context.applicationContext).also { instance = it }
        }
    }
}
