/*
 * Holds either success data or an error with an optional code, message and cause. onSuccess and
 * onFailure run their block only for their own case and return the same result, so calls can be
 * chained. map transforms only success data and returns errors unchanged.
 */
package result

sealed class SalesIQResult<out T> {
    data class Success<out T>(val data: T) : SalesIQResult<T>()

    data class Error(
        val code: Int? = null,
        val message: String? = null,
        val exception: Throwable? = null
    ) : SalesIQResult<Nothing>()

    inline fun onSuccess(block: (T) -> Unit): SalesIQResult<T> {
        if (this is Success) block(data)
        return this
    }

    inline fun onFailure(block: (Error) -> Unit): SalesIQResult<T> {
        if (this is Error) block(this)
        return this
    }

    fun getOrNull(): T? = (this as? Success)?.data

    inline fun <R> map(transform: (T) -> R): SalesIQResult<R> = when (this) {
        is Success -> Success(transform(data))
        is Error -> this
    }
}
