/*
 * One default Gson instance shared by all callers; Gson itself is thread-safe.
 */
package json

import com.google.gson.Gson

object GsonProvider {
    private val gson = Gson()

    fun gson(): Gson = gson
}
