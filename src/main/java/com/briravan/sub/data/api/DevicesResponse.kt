/*
 * Device list result; absent limit and upgrade_price default to 3 and 50.
 */
package com.briravan.sub.data.api

data class DevicesResponse(
    val success: Boolean = false,
    val devices: List<DeviceInfo>? = null,
    val limit: Int = 3,
    val count: Int = 0,
    val upgrade_price: Int = 50,
    val error: String? = null
)
