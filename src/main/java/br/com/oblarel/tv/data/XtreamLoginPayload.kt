package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtreamLoginPayload(
    @SerialName("user_info") val userInfo: XtreamUserInfo? = null
)
