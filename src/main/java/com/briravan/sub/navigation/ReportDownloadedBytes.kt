package com.briravan.sub.navigation

import kotlin.jvm.internal.Ref

internal fun reportDownloadedBytes(
    onProgress: (Long, Long, Int) -> Unit,
    downloadedBytes: Ref.LongRef
) {
    // Total unknown: reports bytes so far, with total and percent both 0.
    onProgress(downloadedBytes.element, 0L, 0)
}
