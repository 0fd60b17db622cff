/*
 * Builds an AlertDialog for an activity from texts and listeners handed straight to the builder,
 * and can show it at once.
 */
package wb

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object DialogUtil {
    /** Builds a dialog with positive, negative and optional neutral buttons; shows it when [show]. */
    fun createDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        positiveListener: DialogInterface.OnClickListener,
        positiveColor: Int,
        negativeText: String,
        negativeListener: DialogInterface.OnClickListener,
        neutralText: String?,
        neutralListener: DialogInterface.OnClickListener?,
        onDismiss: DialogInterface.OnDismissListener?,
        cancelable: Boolean,
        show: Boolean
    ): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText, positiveListener)
            .setNegativeButton(negativeText, negativeListener)
            .setCancelable(cancelable)
            .setOnDismissListener(onDismiss)
        // The neutral button is added only when it has text; its listener may still be null.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener)
        }
        val dialog = builder.create()
        if (show) {
            dialog.show()
            // Colouring comes after show because the buttons exist only once the dialog has been
            // created; a dialog returned unshown keeps the default colour.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(positiveColor)
        }
        return dialog
    }
}
