/*
 * Reports zero bytes at zero percent; a negative total becomes zero.
 */
package com.briravan.sub.navigation

internal fun reportStartProgress(onProgress: (Long, Long, Int) -> Unit, totalBytes: Long) {
    onProgress(0L, totalBytes.coerceAtLeast(0), 0)
}
