/*
 * Returns wall-clock time in milliseconds since the epoch, from System.currentTimeMillis.
 */
package time

object Clock {
    fun now(): Long = System.currentTimeMillis()
}
