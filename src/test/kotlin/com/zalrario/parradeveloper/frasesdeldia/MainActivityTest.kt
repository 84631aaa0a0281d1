package com.zalrario.parradeveloper.frasesdeldia

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun startShowsPhraseOfTheDayFromApi() {
        val activity = startMain()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_phrase_day)
        waitUntil { list.adapter?.itemCount == 1 && list.childCount == 1 }
        val text = list.getChildAt(0).findViewById<TextView>(R.id.phrase).text.toString()
        assertEquals(activity.getString(R.string.name_section_phrase_day), activity.title)
        println(text)
    }
}
