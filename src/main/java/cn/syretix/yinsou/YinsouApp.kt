/*
 * Initializes the shared AppGraph singletons when the application process starts, before any
 * activity runs.
 */
package cn.syretix.yinsou

import android.app.Application

class YinsouApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.init(this)
    }
}
