package br.com.oblarel.tv.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializer que aceita Int em ambos os formatos: {@code 112} (número) ou
 * {@code "112"} (string). Ao serializar, emite sempre string. Retorna null
 * para valores ausentes, nulos ou não numéricos.
 */
object NullableIntSerializer : KSerializer<Int?> {

    /**
     * The descriptor is STRING because serialize always writes a string, even though deserialize
     * also accepts JSON numbers.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("NullableInt", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Int? {
        if (decoder !is JsonDecoder) {
            // Fallback para decodificadores não-JSON
            return try { decoder.decodeString().trim().toIntOrNull() } catch (_: Throwable) { null }
        }
        val element = decoder.decodeJsonElement()
        if (element is JsonNull) return null
        val primitive = element.jsonPrimitive
        // A JSON number such as 112 returns here; a quoted "112" gives null from intOrNull, so it
        // falls through to the string parse below.
        primitive.intOrNull?.let { return it }                       // número: 112
        val content = primitive.contentOrNull ?: return null          // nada / null JSON
        // Surrounding spaces are trimmed, so " 112 " yields 112; text like "abc", an empty string
        // or an out-of-range value yields null instead of throwing.
        return content.trim().toIntOrNull()                           // string: "112"
    }

    /**
     * Null is written as an empty string, which reads back as null, so round trips keep null.
     */
    override fun serialize(encoder: Encoder, value: Int?) {
        // Serializa SEMPRE como string (ex.: 112 → "112"); null → "".
        encoder.encodeString(value?.toString().orEmpty())
    }
}
