/*
 * Turns every row of a query cursor into a Phrase with Anko's classParser and returns them as a
 * list in cursor order.
 */
package com.zalrario.parradeveloper.frasesdeldia.Fragments

import android.database.Cursor
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object HomeFragmentFillDataBasePhraseClosure : (Cursor) -> List<Phrase> {
    override fun invoke(cursor: Cursor): List<Phrase> {
        return cursor.parseList(classParser<Phrase>())
    }
}
