package com.briravan.sub.navigation

import kotlin.jvm.internal.Ref

internal fun reportDownloadProgress(
    onProgress: (Long, Long, Int) -> Unit,
    downloadedBytes: Ref.LongRef,
    totalBytes: Long,
    percent: Int
) {
    // Values pass through as given; unlike start and completion, nothing is clamped.
    onProgress(downloadedBytes.element, totalBytes, percent)
}
