package cn.syretix.yinsou.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared DataStore per process; never open "yinsou_library" through a
 * second one.
 */
private val Context.libraryStore: DataStore<Preferences> by preferencesDataStore(name = "yinsou_library")
