/*
 * Supplies the MessagesRepository as a callable object, built from the application context. That
 * context must be set before invoke, or the !! throws.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.provider.MobilistenInitProvider
import messagerepository.MessagesRepository

internal object MessagesRepositoryProvider: () -> MessagesRepository {
    override fun invoke(): MessagesRepository {
        val application = MobilistenInitProvider.provideApplicationContext()!!
        return MessagesRepository.getInstance(application)
    }
}
