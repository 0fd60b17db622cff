/*
 * A no-argument function that returns the UTSRepository for the application context.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.uts.data.UTSRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object UTSRepositoryProvider: () -> UTSRepository {
    override fun invoke(): UTSRepository {
        // Throws when the application context has not been set.
        val application = MobilistenInitProvider.provideApplicationContext()!!
        return UTSRepository.getInstance(application)
    }
}
