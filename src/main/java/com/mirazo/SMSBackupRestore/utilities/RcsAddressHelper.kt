package com.mirazo.SMSBackupRestore.utilities

import net.iharder.Base64
import java.io.IOException
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

object RcsAddressHelper {
    const val GROUP_KEY_PREFIX = "rcs-group:"

    private const val BASE32_ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"
    private const val SEGMENT_SEPARATOR = "_;_"
    private const val GROUP_SEGMENT_SEPARATOR = "\u001F"
    private const val AT_TOKEN = "__AT__"

    /** True when the address belongs to an RCS bot (`<Base32>@bot.rcs.google.com`). */
    @JvmStatic
    fun isBotAddress(address: String?): Boolean =
        address != null && address.contains("@bot.rcs.google.com")

    /** Extracts the human-readable bot name from the encoded segment of a bot address. */
    @JvmStatic
    fun decodeBotName(address: String?): String? {
        if (address == null || !isBotAddress(address)) return null

        // The contains check guarantees an '@', so indexOf is never -1.
        val local = address.substring(0, address.indexOf('@'))
        val decoded = base32DecodeToString(local) ?: return null

        val segments = decoded.split(SEGMENT_SEPARATOR)
        // The second segment is preferred as the name. Otherwise the first is used with AT_TOKEN
        // turned back into "@".
        if (segments.size > 1) {
            val name = segments[1].trim()
            if (name.isNotEmpty()) return name
        }
        val name = segments[0].replace(AT_TOKEN, "@").trim()
        return name.ifEmpty { null }
    }

    /** True when the address is an RCS group address (`<Base32>@rcs.google.com`). */
    @JvmStatic
    fun isGroupAddress(address: String?): Boolean =
        address != null && address.contains("@rcs.google.com")

    /** Extracts name, owner number and group ID from the Base32-encoded local part of a group address. */
    @JvmStatic
    fun decodeGroupAddress(address: String?): RcsGroupAddress? {
        // A bot address never passes here, as "@bot.rcs.google.com" has no '@' directly before
        // "rcs".
        if (address == null || !isGroupAddress(address)) return null

        val local = address.substring(0, address.indexOf('@'))
        val decoded = base32DecodeToString(local) ?: return null

        val segments = decoded.split(GROUP_SEGMENT_SEPARATOR)
        // Name, owner number and group id are required in that order, and extra segments are
        // ignored.
        if (segments.size < 3) return null

        val groupId = segments[2].trim()
        if (groupId.isEmpty()) return null

        // Only the name is URL-decoded, so '+' becomes a space.
        val name = urlDecode(segments[0]).trim()
        val ownerNumber = segments[1].trim()

        return RcsGroupAddress(name = name, ownerNumber = ownerNumber, groupId = groupId)
    }

    /** Key (`rcs-group:<groupId>`) identifying the group of a group address. */
    @JvmStatic
    fun getGroupKey(address: String?): String? {
        val groupAddress = decodeGroupAddress(address) ?: return null
        return GROUP_KEY_PREFIX + groupAddress.groupId
    }

    /** True when the value is a group key rather than a literal address. */
    @JvmStatic
    fun isGroupKey(value: String?): Boolean =
        value != null && value.startsWith(GROUP_KEY_PREFIX)

    /** Extracts the group name from a group address, or null when it is missing. */
    @JvmStatic
    fun decodeGroupName(address: String?): String? {
        val groupAddress = decodeGroupAddress(address) ?: return null
        return groupAddress.name.ifEmpty { null }
    }

    /** Decodes the group id and name from a `proto:<base64>` transaction id by following [TRANSACTION_ID_GROUP_PATH]. */
    @JvmStatic
    fun decodeTransactionId(trId: String?): RcsGroupInfo? {
        if (trId == null || !trId.startsWith("proto:")) return null

        return try {
            var descriptor = Base64.decode(trId.substring(6))
            // Each step descends into a nested message, and a missing step gives null.
            for (fieldNumber in TRANSACTION_ID_GROUP_PATH) {
                descriptor = protobufField(descriptor, fieldNumber) ?: return null
            }

            val groupId = protobufField(descriptor, 1)?.toString(Charsets.UTF_8)?.trim()?.ifEmpty { null }
                ?: return null
            // A missing or blank name gives an empty string, but a blank group id rejects the
            // whole id.
            val name = protobufField(descriptor, 2)?.toString(Charsets.UTF_8)?.trim().orEmpty()

            RcsGroupInfo(groupId = groupId, name = name)
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Reads the message identity (app, messageId and an optional hex token) from a `proto:...` or
     * `smsbr-...` transaction id. Null when the transaction id is not in one of these forms or
     * cannot be decoded.
     */
    @JvmStatic
    fun decodeMessageIdentity(trId: String?): RcsMessageIdentity? {
        if (trId == null) return null

        val payload = when {
            // Both prefixes are six characters long, so the same substring strips either.
            trId.startsWith("proto:") -> trId.substring(6)
            trId.startsWith("smsbr-") -> trId.substring(6)
            else -> return null
        }

        return try {
            val root = Base64.decode(payload, 4)
            val identity = protobufField(root, 1) ?: return null
            val app = protobufField(identity, 1)?.toString(Charsets.UTF_8) ?: return null
            if (app.isEmpty()) return null

            val messageIdField = protobufField(identity, 2) ?: return null
            val messageId = protobufField(messageIdField, 2)?.let { protobufField(it, 5) }
                ?.toString(Charsets.UTF_8) ?: return null
            if (messageId.isEmpty()) return null

            // Two lowercase hex digits per byte; bytes 0x0a 0xff give "0aff". A missing field
            // gives null.
            val messageToken = protobufField(messageIdField, 5)?.joinToString("") { "%02x".format(it) }

            RcsMessageIdentity(app = app, messageId = messageId, messageToken = messageToken)
        } catch (e: Exception) {
            null
        }
    }

    /** Message identity decoded from an RCS transaction id. */
    data class RcsMessageIdentity(val app: String, val messageId: String, val messageToken: String?)

    /** Name, owner number and group id decoded from a group address. */
    class RcsGroupAddress(
        val name: String,
        val ownerNumber: String,
        val groupId: String
    )

    /** Group id and name decoded from an RCS transaction id. */
    class RcsGroupInfo(
        val groupId: String,
        val name: String
    )

    /** Field numbers leading from the transaction id root to the group descriptor. */
    private val TRANSACTION_ID_GROUP_PATH = intArrayOf(1, 2, 2, 2)

    /** Returns [message]'s first top-level length-delimited protobuf field with the given field number, or null when absent. */
    private fun protobufField(message: ByteArray, fieldNumber: Int): ByteArray? {
        var position = 0

        fun readVarint(): Long {
            var result = 0L
            var shift = 0

            // Seven bits per byte, least significant first, while the high bit is set; bytes 0x96
            // 0x01 give 150. Running out of bytes or shift throws.
            while (shift <= 63 && position < message.size) {
                val value = message[position++].toLong()
                result = result or ((value and 0x7F) shl shift)

                if ((value and 0x80) == 0L) {
                    return result
                }

                shift += 7
            }

            throw IllegalArgumentException("Truncated protobuf varint")
        }

        while (position < message.size) {
            val key = readVarint()
            // The low three bits of the key are the wire type and the rest the field number; key
            // 0x12 is field 2, wire type 2.
            val currentFieldNumber = (key ushr 3).toInt()

            val value = when ((key and 0x07).toInt()) {
                // The value is read only to move past it; only length-delimited fields can be
                // returned.
                0 -> readVarint().let { null } // varint
                // A skip past the end stops the scan, and the field counts as absent.
                1 -> { position += 8; null } // 64bit
                5 -> { position += 4; null } // 32bit
                2 -> { // delimited (length-prefixed)
                    val length = readVarint()

                    // Rejects a length running past the end of the message, so copyOfRange never
                    // reads out of range.
                    if (length < 0 || position + length.toInt() > message.size) {
                        throw IllegalArgumentException("Truncated protobuf field")
                    }

                    message.copyOfRange(position, position + length.toInt()).also {
                        position += length.toInt()
                    }
                }

                else -> throw IllegalArgumentException("Unsupported protobuf wire type")
            }

            // The first matching field wins, and later repeats are ignored.
            if (value != null && currentFieldNumber == fieldNumber) {
                return value
            }
        }

        return null
    }

    private fun urlDecode(value: String): String =
        try {
            URLDecoder.decode(value, "UTF-8")
        } catch (e: IllegalArgumentException) {
            // Malformed percent escapes leave the name as it was rather than failing the decode.
            value
        }

    /** Decodes case-insensitive RFC 4648-style Base32 (with or without `=` padding) to a string, or null on invalid input. */
    @JvmStatic
    fun base32DecodeToString(input: String): String? {
        // Lowercasing lets uppercase input match the alphabet. Padding is stripped because '=' is
        // not in it.
        val normalized = input.lowercase().trimEnd('=')
        val bytes = ArrayList<Byte>((normalized.length * 5) / 8 + 1)

        var buffer = 0
        var bitsLeft = 0

        for (char in normalized) {
            val value = BASE32_ALPHABET.indexOf(char)
            if (value < 0) return null

            // Each character adds five bits. Once eight are buffered a byte is emitted, and only
            // the leftover bits are kept.
            buffer = (buffer shl 5) or value
            bitsLeft += 5

            if (bitsLeft >= 8) {
                bitsLeft -= 8
                bytes.add(((buffer ushr bitsLeft) and 0xFF).toByte())
                // The buffer stays under 13 bits; trailing bits short of a byte are dropped, so
                // "me" yields the single byte 0x61.
                buffer = buffer and ((1 shl bitsLeft) - 1)
            }
        }

        // Strict UTF-8: invalid sequences fail instead of becoming replacement characters.
        return try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }
}
