/*
 * Provides small null and blank checks; the Uri overload also rejects Uri.EMPTY, and orZero and
 * valueOrZero give the same result.
 */
package util

import android.net.Uri

object ValueUtils {
    fun isValidUri(uri: Uri?): Boolean = uri != null && uri != Uri.EMPTY && uri.toString().isNotBlank()

    fun isValidUri(value: String?): Boolean = !value.isNullOrBlank()

    fun orZero(value: Long?): Long = value ?: 0L

    fun valueOrZero(value: Long?): Long = value ?: 0L

    fun toLongOrDefault(value: String, default: Long): Long = value.toLongOrNull() ?: default
}
