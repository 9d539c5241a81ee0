/*
 * Forwards downloaded bytes, total bytes and percent to the callback unchanged.
 */
package com.briravan.sub.navigation

internal fun reportDownloadProgress(
    onProgress: (Long, Long, Int) -> Unit,
    downloadedBytes: Long,
    totalBytes: Long,
    percent: Int
) {
    onProgress(downloadedBytes, totalBytes, percent)
}
