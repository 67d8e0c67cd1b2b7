/*
 * Stores app settings in a Preferences DataStore. Reads come out as one AppSettings Flow with
 * defaults filled in, and every write goes through the private edit helper. from() hands out one
 * instance per process, and it is bound to the application context.
 */
package cn.syretix.yinsou.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** One shared settings DataStore per process, apart from the library's "yinsou_library". */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "yinsou_settings")

/** Preferences DataStore 包装，对外暴露响应式 Flow 与挂起写入。 */
class SettingsStore(private val context: Context) {

    // The string names are the keys on disk, so renaming one makes values already saved under the
    // old name unreadable.
    private object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val PREFER_SERVER = booleanPreferencesKey("prefer_server")
        val LYRIC_FONT = intPreferencesKey("lyric_font_size")
        val FLOATING_LYRIC = booleanPreferencesKey("floating_lyric")
        val DOWNLOAD_TREE = stringPreferencesKey("download_tree_uri")
        val THEME = stringPreferencesKey("theme_mode")
        val PLAY_MODE = intPreferencesKey("play_mode")
        val EMBEDDED_SIDECAR = booleanPreferencesKey("embedded_sidecar")
    }

    // Keys that are missing take their defaults, so a fresh install gives preferServer true, font
    // size 26 and theme "system". playMode is clamped again on read, so a stored 5 reads back as
    // 2.
    val flow: Flow<AppSettings> = context.dataStore.data.map { p ->
        AppSettings(
            serverUrl = p[Keys.SERVER_URL] ?: "",
            preferServer = p[Keys.PREFER_SERVER] ?: true,
            lyricFontSize = p[Keys.LYRIC_FONT] ?: 26,
            floatingLyric = p[Keys.FLOATING_LYRIC] ?: false,
            downloadTreeUri = p[Keys.DOWNLOAD_TREE] ?: "",
            themeMode = p[Keys.THEME] ?: "system",
            playMode = (p[Keys.PLAY_MODE] ?: 0).coerceIn(0, 2),
            embeddedSidecar = p[Keys.EMBEDDED_SIDECAR] ?: true,
        )
    }

    // Suspends until the DataStore is loaded, then returns one snapshot rather than following
    // later changes.
    suspend fun current(): AppSettings = flow.first()

    suspend fun setServerUrl(value: String) = edit { it[Keys.SERVER_URL] = value.trim() }
    suspend fun setPreferServer(value: Boolean) = edit { it[Keys.PREFER_SERVER] = value }
    // Out-of-range values are clamped before they are saved, e.g. 60 is stored as 48 and 10 as 14.
    // The read side does not clamp this value.
    suspend fun setLyricFontSize(value: Int) = edit { it[Keys.LYRIC_FONT] = value.coerceIn(14, 48) }
    suspend fun setFloatingLyric(value: Boolean) = edit { it[Keys.FLOATING_LYRIC] = value }
    suspend fun setDownloadTreeUri(value: String) = edit { it[Keys.DOWNLOAD_TREE] = value }
    suspend fun setThemeMode(value: String) = edit { it[Keys.THEME] = value }
    suspend fun setPlayMode(value: Int) = edit { it[Keys.PLAY_MODE] = value.coerceIn(0, 2) }
    suspend fun setEmbeddedSidecar(value: Boolean) = edit { it[Keys.EMBEDDED_SIDECAR] = value }

    // DataStore runs the block as one atomic read-modify-write, and the new value is persisted
    // when edit returns.
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit { block(it) }
    }

    companion object {
        @Volatile
        private var instance: SettingsStore? = null

        fun from(context: Context): SettingsStore =
            instance ?: synchronized(this) {
                instance ?: SettingsStore(context.applicationContext).also { instance = it }
            }
    }
}
