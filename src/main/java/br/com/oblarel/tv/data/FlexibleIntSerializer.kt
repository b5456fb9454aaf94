package br.com.oblarel.tv.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A required Int that arrives as a number (112) or as a string ("112"); parsed like
 * NullableIntSerializer, but a missing or non-numeric value is an error.
 */
object FlexibleIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int =
        NullableIntSerializer.deserialize(decoder) ?: throw SerializationException("Expected a number")

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}
