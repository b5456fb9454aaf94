/*
 * Decoded reply where absent fields fall back to a false success and an empty program list.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class EpgResponse(
    val success: Boolean = false,
    val epg: List<EpgProgram> = emptyList()
)
