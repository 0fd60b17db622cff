/*
 * A no-argument function returning the ConversationsRepository for the application context.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import conversationrepository.ConversationsRepository

import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object ConversationsRepositoryProvider: () -> ConversationsRepository {
    override fun invoke(): ConversationsRepository {
        // Throws a NullPointerException when the application context is still null.
        val application = MobilistenInitProvider.provideApplicationContext()!!

        return ConversationsRepository.getInstance(application)
    }
}
