/*
 * Holds one category's id and name, read from the category_id and category_name JSON keys.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Category(
    @SerialName("category_id") val id: String,
    @SerialName("category_name") val name: String
)
