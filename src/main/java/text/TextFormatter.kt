package text

class TextFormatter {
    /** The text trimmed; "" for null. */
    fun format(s: String?): CharSequence = s?.trim() ?: ""

    companion object {
        private val formatter = TextFormatter()

        fun getInstance(): TextFormatter = formatter
    }
}
