package de.mellavo.theme_store.data.models

import android.arch.persistence.room.Entity

/**
 * Where a theme stands on this device, and the DownloadManager id of its download.
 */
@Entity
data class ThemeState(var themeId: Long = -1, var downloadId: Long = -1, var status: Status = Status.NOT_DOWNLOADED) {

    enum class Status { NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, APPLIED }

    /**
     * True only when themeId, downloadId and status all match.
     */
    fun isContentsEqual(other: ThemeState): Boolean = this == other
}
