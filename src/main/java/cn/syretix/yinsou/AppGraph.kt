package cn.syretix.yinsou

import android.content.Context
import cn.syretix.yinsou.data.DownloadManager
import cn.syretix.yinsou.data.LibraryStore
import cn.syretix.yinsou.data.MusicDlSidecar
import cn.syretix.yinsou.data.SettingsStore
import cn.syretix.yinsou.data.source.SourceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-wide singletons shared across the app without a DI framework.
 */
object AppGraph {
    /**
     * Set only in init(), before settings, so the settings guard in syncSettings also ensures this
     * is set.
     */
    private lateinit var appContext: Context

    val registry: SourceRegistry = SourceRegistry()
    lateinit var settings: SettingsStore
        private set
    lateinit var library: LibraryStore
        private set
    /** Local-file download engine. */
    lateinit var downloads: DownloadManager
        private set

    private val sidecarScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun init(context: Context) {
        appContext = context.applicationContext
        settings = SettingsStore.from(context)
        library = LibraryStore.from(context)
        downloads = DownloadManager.from(context)
        registry.attach(context)
        // Re-sync whenever the embedded sidecar changes state, so the built-in
        // music-dl source picks up the effective URL once it becomes available.
        sidecarScope.launch {
            // Every sidecar state emission re-runs the full sync. Calling init() again would start
            // a second collector.
            MusicDlSidecar.state.collect { syncSettings() }
        }
    }

    /**
     * Align the registry + the on-device sidecar with the saved settings.
     */
    suspend fun syncSettings() {
        // Returns without doing anything if init() has not run yet.
        if (!::settings.isInitialized) return
        val s = settings.current()
        // 1. Point the built-in music-dl source at the configured URL.
        registry.setServerUrl(s.serverUrl)
        // 2. On-device sidecar lifecycle; switch to its effective URL if it has one.
        MusicDlSidecar.ensureStarted(appContext, s.embeddedSidecar && s.serverUrl.isBlank())
        // Must follow step 1: a non-null effective URL overrides the URL set there.
        MusicDlSidecar.effectiveUrl(s.serverUrl)?.let { registry.setServerUrl(it) }
    }
}
