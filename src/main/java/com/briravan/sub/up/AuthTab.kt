/*
 * Lists the three modes of an auth screen: login, register and code.
 */
package com.briravan.sub.up

private enum class AuthTab { LOGIN, REGISTER, CODE }
