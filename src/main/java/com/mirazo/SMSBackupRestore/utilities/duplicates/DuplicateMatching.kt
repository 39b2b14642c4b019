package com.mirazo.SMSBackupRestore.utilities.duplicates

import android.text.TextUtils
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.RcsAddressHelper

/**
 * Tolerant per-transaction comparisons for duplicate-file filtering.
 */
object DuplicateMatching {
    /**
     * Truncate an SMS-style millisecond epoch to second precision.
     */
    @JvmStatic
    fun truncateSmsDateToSecond(date: String?): String? {
        if (date == null || date.length <= 10) {
            return date
        }
        // Keeps the first 10 characters and zeroes the rest, e.g. "1234567890123" becomes
        // "1234567890000".
        return date.substring(0, 10) + "000"
    }

    /**
     * SMS date match that tolerates one side having millisecond precision.
     */
    @JvmStatic
    fun smsDatesMatch(a: String?, b: String?): Boolean {
        if (a == null || b == null) {
            return false
        }

        if (a == b) {
            return true
        }

        // Only one side is truncated. "1234567890123" matches "1234567890000" but not
        // "1234567890456".
        return truncateSmsDateToSecond(a) == b || a == truncateSmsDateToSecond(b)
    }

    @JvmStatic
    fun normalizeSmsBody(body: String?): String = if (TextUtils.isEmpty(body)) "" else body!!

    @JvmStatic
    fun smsBodiesMatch(a: String?, b: String?): Boolean =
        normalizeSmsBody(a) == normalizeSmsBody(b)

    /**
     * SMS address match that tolerates any differences which
     * [Common.cleanPhoneNumberForDuplicateSearch] can handle, and numbers that differ only by
     * an international country code prefix (e.g. "+CC" + national vs. national or "0" + national).
     */
    @JvmStatic
    fun smsAddressesMatch(a: String?, b: String?): Boolean {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false
        }
        val cleanA = Common.cleanPhoneNumberForDuplicateSearch(a)
        val cleanB = Common.cleanPhoneNumberForDuplicateSearch(b)

        // Raw and cleaned forms are compared in every combination, so cleaning only one side still
        // matches.
        if (a == b || a == cleanB || cleanA == b || cleanA == cleanB) {
            return true
        }

        // Tried both ways because either side may be the one carrying the "+".
        return isCountryCodeVariant(a!!, b!!) || isCountryCodeVariant(b, a)
    }

    /** True when [international] is a `+[country-code][national]` number and [national] is its match without the country code */
    private fun isCountryCodeVariant(international: String, national: String): Boolean {
        val intl = Common.cleanPhoneNumber(international)
        val natl = Common.cleanPhoneNumber(national)

        // After cleaning, the first number must be "+" followed only by digits, and the second
        // only digits.
        if (!INTERNATIONAL_NUMBER.matches(intl) || !NATIONAL_NUMBER.matches(natl)) {
            return false
        }

        val international = intl.substring(1)
        // A country code is 1-3 digits. Check 1, 2 and 3-digit prefixes.
        val countryCode = (1..3)
            .map { international.take(it) }
            .firstOrNull { it in COUNTRY_CALLING_CODES }
            ?: return false
        val remainingNationalNumber = international.substring(countryCode.length)

        // For example, "+44123456" leaves only 6 digits after "44" and is rejected.
        if (remainingNationalNumber.length < MIN_NATIONAL_NUMBER_LENGTH) {
            return false
        }

        // An international "+CC xxxxxxxxxx" <-> national "xxxxxxxxxx"
        if (natl == remainingNationalNumber) {
            return true
        }

        // An international "+CC xxxxxxxxxx" <-> national "0xxxxxxxxxx"
        if (natl.startsWith("0")) {
            // For example, "+441234567890" matches "01234567890".
            return natl.substring(1) == remainingNationalNumber
        }

        return false
    }

    /**
     * MMS transaction id match that tolerates encoding differences between files.
     * Unprefixed values match only exactly; `proto:`/`smsbr-` ids also match when the parts
     * after the prefix are equal or [RcsAddressHelper.decodeMessageIdentity] gives the same identity.
     */
    @JvmStatic
    fun mmsTransactionIdsMatch(a: String?, b: String?): Boolean {
        if (a == null || b == null) {
            return false
        }

        if (a == b) {
            return true
        }

        // Both ids need one of the two prefixes. Otherwise only the exact match above applies, so
        // "proto:x" matches "smsbr-x".
        val coreA = stripRcsTransactionIdPrefix(a) ?: return false
        val coreB = stripRcsTransactionIdPrefix(b) ?: return false

        if (coreA == coreB) {
            return true
        }

        // The full ids, prefixes included, are passed to decoding, not the stripped parts.
        val identityA = RcsAddressHelper.decodeMessageIdentity(a) ?: return false
        val identityB = RcsAddressHelper.decodeMessageIdentity(b) ?: return false
        return identityA == identityB
    }

    private fun stripRcsTransactionIdPrefix(transactionId: String): String? {
        if (transactionId.startsWith("proto:")) {
            // Both prefixes are 6 characters long, so one substring length serves both.
            return transactionId.substring(6)
        }

        if (transactionId.startsWith("smsbr-")) {
            return transactionId.substring(6)
        }

        return null
    }

    // A country code is 1, 2 or 3 digits. Known country calling codes:
    private val COUNTRY_CALLING_CODES =
        "1 7 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98 211 212 213 216 218 220 221 222 223 224 225 226 227 228 229 230 231 232 233 234 235 236 237 238 239 240 241 242 243 244 245 246 247 248 249 250 251 252 253 254 255 256 257 258 260 261 262 263 264 265 266 267 268 269 290 291 297 298 299 350 351 352 353 354 355 356 357 358 359 370 371 372 373 374 375 376 377 378 379 380 381 382 383 385 386 387 389 420 421 423 500 501 502 503 504 505 506 507 508 509 590 591 592 593 594 595 596 597 598 599 670 672 673 674 675 676 677 678 679 680 681 682 683 685 686 687 688 689 690 691 692 800 808 850 852 853 855 856 870 878 880 881 882 883 886 888 960 961 962 963 964 965 966 967 968 970 971 972 973 974 975 976 977 979 992 993 994 995 996 998"
            .split(" ")
            .toSet()
    private val INTERNATIONAL_NUMBER = Regex("\\+[0-9]+")
    private val NATIONAL_NUMBER = Regex("[0-9]+")

    // Shorter numbers after the country code are rejected as likely wrong.
    private const val MIN_NATIONAL_NUMBER_LENGTH = 7
}
