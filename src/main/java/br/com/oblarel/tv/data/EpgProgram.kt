package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class EpgProgram(
    val title: String? = null,
    val start: String? = null,
    val end: String? = null
)
