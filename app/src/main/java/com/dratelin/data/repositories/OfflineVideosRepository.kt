package com.dratelin.data.repositories

import android.content.Context
import javax.inject.Inject

/** The videos saved for offline viewing, by their URL. */
class OfflineVideosRepository @Inject constructor(context: Context) {
    private val preferences = context.getSharedPreferences("offline_videos", Context.MODE_PRIVATE)

    /**
     * Only true is ever written, and contains gives false for any URL never added.
     */
    fun add(url: String) = preferences.edit().putBoolean(url, true).apply()

    operator fun contains(url: String?) = preferences.getBoolean(url, false)
}
