/*
 * Carries a single top-up amount as a whole-number Int.
 */
package com.briravan.sub.data.api

data class TopupRequest(val amount: Int)
