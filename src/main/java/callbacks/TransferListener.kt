package callbacks

/** Outcome of a chat transfer. */
interface TransferListener {
    fun onCancel()

    fun onError(title: String, code: Int, message: String)

    fun onSuccess()
}
