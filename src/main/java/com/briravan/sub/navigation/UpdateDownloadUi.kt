/*
 * Holds the state shown for an update download. The defaults mean hidden, with zero progress and
 * zero bytes, and a preparation message.
 */
package com.briravan.sub.navigation

data class UpdateDownloadUi(
    val visible: Boolean = false,
    val versionName: String = "",
    val progress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val message: String = "Подготовка загрузки..."
)
