/*
 * Stand-in for Anko's design-library views (org.jetbrains.anko.design.textInputLayout), written
 * for this app: builds a real TextInputLayout into the receiver.
 */
package org.jetbrains.anko.design

import android.support.design.widget.TextInputLayout
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.textInputLayout(init: TextInputLayout.() -> Unit): TextInputLayout =
        ankoView({ TextInputLayout(it) }, 0, init)
