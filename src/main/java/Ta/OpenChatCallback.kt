package Ta

/** Callback of [OpenChatTask]: an opened chat gets [onChatOpened], then [onSuccess]; a failed open gets [onError] alone. */
interface OpenChatCallback {
    fun onChatOpened()

    fun onError(errorMessage: String, code: Int, details: String)

    fun onSuccess()
}
