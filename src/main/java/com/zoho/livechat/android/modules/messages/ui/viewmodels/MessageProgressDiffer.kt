package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress

/**
 * Compares progress lists for equality
 *
 * Encapsulates the logic for determining if two lists of message progress
 * operations are equivalent.
 */
internal object MessageProgressDiffer : (List<MessageProgress>, List<MessageProgress>) -> Boolean {

    override fun invoke(old: List<MessageProgress>, new: List<MessageProgress>): Boolean {
        return areProgressListsEqual(old, new)
    }

    /**
     * Compares two lists of message progress for equality
     * Lists are considered equal if they have the same size and every progress
     * item of the old list has an item in the new list with the same messageId
     * and progress values.
     */
    private fun areProgressListsEqual(
        old: List<MessageProgress>,
        new: List<MessageProgress>
    ): Boolean {
        // Size is checked first; two empty lists pass this check and compare equal.
        if (old.size != new.size) return false

        // Order is ignored and matches are not one-to-one, so old [A, A] against new [A, B] counts
        // as equal.
        return old.all { oldProgress ->
            new.any { newProgress ->
                newProgress.messageId == oldProgress.messageId &&
                newProgress.progress == oldProgress.progress
            }
        }
    }
}
