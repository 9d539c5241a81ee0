/*
 * Tells whether a pending payment is a top-up or a subscription.
 */
package com.briravan.sub.navigation

enum class PaymentActionKind { TOP_UP, SUBSCRIPTION }
