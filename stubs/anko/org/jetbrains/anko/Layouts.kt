/*
 * Stand-in for Anko's layout DSL (org.jetbrains.anko: verticalLayout, editText, dip),
 * written for this app: each call builds a real view and adds it into the ViewManager it is
 * called on.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.EditText
import android.widget.LinearLayout
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout =
        ankoView({ LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

inline fun ViewManager.editText(init: EditText.() -> Unit): EditText = ankoView({ EditText(it) }, 0, init)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)
