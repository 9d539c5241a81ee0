/*
 * Reports only a byte count, passing total and percent as zero.
 */
package com.briravan.sub.navigation

internal fun reportDownloadedBytes(
    onProgress: (Long, Long, Int) -> Unit,
    downloadedBytes: Long
) {
    onProgress(downloadedBytes, 0L, 0)
}
