/*
 * Stand-in for Anko's custom-view hook (org.jetbrains.anko.custom.ankoView), written for this
 * app: builds a view with the factory (themed when theme is not 0), runs init on it and adds it
 * into the receiver, which must be a ViewGroup.
 */
package org.jetbrains.anko.custom

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T {
    val parent = parentOf(this)
    val view = factory(if (theme == 0) parent.context else ContextThemeWrapper(parent.context, theme))
    view.init()
    parent.addView(view)
    return view
}

@PublishedApi internal fun parentOf(manager: ViewManager): ViewGroup =
        manager as? ViewGroup ?: throw IllegalArgumentException("Views can only be built into a ViewGroup, not $manager")
