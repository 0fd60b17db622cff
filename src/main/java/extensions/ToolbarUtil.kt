/*
 * Sets an AppCompat toolbar's subtitle, passing null through unchanged.
 */
package extensions

import androidx.appcompat.widget.Toolbar

object ToolbarUtil {
    fun setSubtitle(toolbar: Toolbar, subtitle: CharSequence?) {
        toolbar.subtitle = subtitle
    }
}
