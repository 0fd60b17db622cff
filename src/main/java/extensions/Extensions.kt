/*
 * Small null helpers: isNA counts null and blank text as not available, and the or-helpers supply
 * defaults for null. isNotNull's contract smart-casts its receiver to non-null after it returns
 * true.
 */
package extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** NA (not available): null, or a blank string. */
fun Any?.isNA(): Boolean = this == null || (this is CharSequence && this.isBlank())

fun Any?.isNotNA(): Boolean = !isNA()

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun Int?.orDefault(default: Int): Int = this ?: default

fun Boolean?.orFalse(): Boolean = this ?: false

@OptIn(ExperimentalContracts::class)
fun Any?.isNotNull(): Boolean {
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}
