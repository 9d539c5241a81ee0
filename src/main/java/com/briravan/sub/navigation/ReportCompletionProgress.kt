package com.briravan.sub.navigation

import kotlin.jvm.internal.Ref

internal fun reportCompletionProgress(
    onProgress: (Long, Long, Int) -> Unit,
    downloadedBytes: Ref.LongRef,
    totalBytes: Long
) {
    // Total is raised to at least the bytes downloaded; total 0 with 500 bytes reports 500 of 500
    // at 100%.
    onProgress(downloadedBytes.element, totalBytes.coerceAtLeast(downloadedBytes.element), 100)
}
