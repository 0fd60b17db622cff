/*
 * Supplies a CommonRepository through a no-argument function call, using the application context.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.provider.MobilistenInitProvider

import commonrepository.CommonRepository

internal object CommonRepositoryProvider: () -> CommonRepository {

    override fun invoke(): CommonRepository {
        // Throws if the application context is still null.
        val application = MobilistenInitProvider.provideApplicationContext()!!
        return CommonRepository.getInstance(application)
    }
}
