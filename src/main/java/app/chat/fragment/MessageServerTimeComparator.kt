package app.chat.fragment

import com.zoho.livechat.android.modules.messages.domain.entities.Message

// Orders messages by server time, newest first.
class MessageServerTimeComparator : Comparator<Message?> {

    override fun compare(first: Message?, second: Message?): Int {
        // Arguments are swapped for descending order; a null serverTime or null message sorts
        // last.
        return compareValues(second?.serverTime, first?.serverTime)
    }
}
