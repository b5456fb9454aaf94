/*
 * Enumerates exactly two login modes, User and Qr, as constants.
 */
package br.com.oblarel.tv.ui

enum class LoginMode { User, Qr }
