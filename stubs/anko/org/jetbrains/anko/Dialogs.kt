/*
 * Stand-in for Anko's dialog helpers (org.jetbrains.anko: alert, AlertBuilder, customView),
 * written for this app: a thin builder over a real android.app.AlertDialog.Builder.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout

interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context
    var isCancelable: Boolean
    var customView: View

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)
    private var view: View? = null

    /**
     * In this stub, reading isCancelable gives the last value set, true by default, whereas Anko's
     * getter throws.
     */
    override var isCancelable: Boolean = true
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    /**
     * In this stub, reading customView gives the view last set and throws only when none was set,
     * unlike Anko, whose getter always throws.
     */
    override var customView: View
        get() = view ?: throw IllegalStateException("No custom view was set")
        set(value) {
            view = value
            builder.setView(value)
        }

    fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(
        message: CharSequence,
        title: CharSequence? = null,
        init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AndroidAlertBuilder(this).apply {
    if (title != null) setTitle(title)
    setMessage(message)
    init?.invoke(this)
}

/** Builds the views of dsl into a container and makes that container the dialog's view. */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val container = FrameLayout(ctx)
    container.dsl()
    customView = container
}
