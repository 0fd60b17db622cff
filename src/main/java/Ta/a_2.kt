package Ta

/** Callback of [x_2]: an opened chat gets [a], then [onSuccess]; a failed open gets [b] alone. */
interface a_2 {
    fun a()

    fun b(errorMessage: String, code: Int, details: String)

    fun onSuccess()
}
