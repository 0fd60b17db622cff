/*
 * Normalises a session id: null, empty or blank all become null.
 */
package com.zoho.salesiqembed

object ZohoSalesIQ {
    object SessionHelper {
        fun resolve(sessionId: String?): String? = sessionId?.takeIf { it.isNotBlank() }
    }
}
