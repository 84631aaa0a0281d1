/*
 * Performs the phrase-of-the-day download as a function over Anko's async context: invoke calls
 * processDownload with the current language, then queues a UI-thread block that switches on the
 * swipe_recycler_phrase_day refresh indicator.
 */
package com.zalrario.parradeveloper.frasesdeldia.Fragments

import android.support.v4.widget.SwipeRefreshLayout
import com.zalrario.parradeveloper.frasesdeldia.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PhraseDayFragmentGetPhraseDayClosure(val fragment: PhraseDayFragment) : (AnkoAsyncContext<PhraseDayFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<PhraseDayFragment>) {
        fragment.processDownload(fragment.currentLanguage)
        asyncContext.uiThread {
            // Show the refresh indicator only while the fragment's view still exists
            if (fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day) != null) {
                // The non-null assertion relies on the null check just above, made in the same
                // UI-thread block.
                val view = fragment.view!!
                if (!view.findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing) view.findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing = true
            }
        }
    }
}
