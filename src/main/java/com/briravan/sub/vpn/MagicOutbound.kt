package com.briravan.sub.vpn

import org.json.JSONObject

/**
 * Data-class equality also compares json, which JSONObject checks by reference only.
 */
data class MagicOutbound(
    // Тег — уникальный идентификатор outbound'а.
    val tag: String,
    val json: JSONObject
)
