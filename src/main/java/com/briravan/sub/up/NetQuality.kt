package com.briravan.sub.up

/** «Качество канала»: пинг, джиттер, потери. [measured]=false → реальных замеров ещё не было. */
private data class NetQuality(
    val pingMs: Int,
    val jitterMs: Int,
    val lossPct: Int,
    val measured: Boolean,
)
