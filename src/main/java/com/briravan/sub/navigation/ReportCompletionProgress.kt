/*
 * Reports finished progress at 100 percent, with the total raised to at least the downloaded
 * count.
 */
package com.briravan.sub.navigation

internal fun reportCompletionProgress(
    onProgress: (Long, Long, Int) -> Unit,
    downloadedBytes: Long,
    totalBytes: Long
) {
    // For example, 500 bytes against a total of 0 reports 500 of 500.
    onProgress(downloadedBytes, totalBytes.coerceAtLeast(downloadedBytes), 100)
}
