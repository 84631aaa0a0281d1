/*
 * Stand-in for Anko's support-fragment toast (org.jetbrains.anko.support.v4.toast), written for
 * this app: a short Toast from the fragment's context; nothing is shown once the fragment has
 * left its activity.
 */
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import android.widget.Toast

fun Fragment.toast(message: CharSequence) {
    val context = context ?: return
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
