package Ta

/** Callback of [x_2]: [a] runs first in both cases, then [onSuccess] or [b]. */
interface a_2 {
    fun a()

    fun b(errorMessage: String, code: Int, details: String)

    fun onSuccess()
}
