package cn.syretix.yinsou

import android.app.Application
import cn.syretix.yinsou.data.LibraryStore
import cn.syretix.yinsou.data.SettingsStore

class YinsouApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, so AppGraph is ready for MainActivity.
        AppGraph.init(this)
        SettingsStore.from(this)
        LibraryStore.from(this)
    }
}
