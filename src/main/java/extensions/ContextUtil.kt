package extensions

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

object ContextUtil {
    /** The resource id the theme gives [attr], or 0 when the theme does not set it. */
    fun getResourceIdAttribute(context: Context, attr: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.resourceId else 0
    }

    /** The colour the theme gives [attr] (a colour resource or a literal), or 0 when it is not set. */
    fun getColorAttribute(context: Context, attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
