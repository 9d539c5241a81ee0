/*
 * Declares an I/O exception with a fixed message reporting a too-slow download.
 */
package com.briravan.sub.navigation

import java.io.IOException

internal class SlowDownloadException : IOException("Слишком медленная загрузка")
