/*
 * Holds a service entry's name, description and premium flag, visible only inside this file.
 */
package com.briravan.sub.up

private data class Svc(
    val name: String,
    val desc: String,
    val premium: Boolean,
)
