/*
 * Wraps a home-list download as a function over Anko's async context: invoke runs processDownload
 * for the current language, then posts a UI-thread step that turns the swipe refresh indicator on.
 */
package com.zalrario.parradeveloper.frasesdeldia.Fragments

import android.support.v4.widget.SwipeRefreshLayout
import com.zalrario.parradeveloper.frasesdeldia.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class HomeFragmentGetPhrasesClosure(val fragment: HomeFragment) : (AnkoAsyncContext<HomeFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<HomeFragment>) {
        fragment.processDownload(fragment.currentLanguage)
        asyncContext.uiThread {
            // Show the refresh indicator only while the fragment's view still exists
            if (fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_recycler) != null) {
                val view = fragment.view!!
                // The indicator is only set here, never cleared, and only after processDownload
                // has returned.
                if (!view.findViewById<SwipeRefreshLayout>(R.id.swipe_recycler).isRefreshing) view.findViewById<SwipeRefreshLayout>(R.id.swipe_recycler).isRefreshing = true
            }
        }
    }
}
