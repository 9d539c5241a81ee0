/*
 * Holds one device record; defaults make absent fields empty, zero or null.
 */
package com.briravan.sub.data.api

data class DeviceInfo(
    val hwid: String = "",
    val first_seen: Long = 0,
    val last_seen: Long = 0,
    val device_os: String? = null,
    val os_version: String? = null,
    val device_model: String? = null,
    val label: String? = null,
    val user_agent: String? = null
)
