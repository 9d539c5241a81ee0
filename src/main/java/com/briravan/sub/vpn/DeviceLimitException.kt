package com.briravan.sub.vpn

/**
 * Бросается, когда подписка уже привязана к максимуму устройств.
 */
class DeviceLimitException(val limit: Int) : Exception("Достигнут лимит устройств")
