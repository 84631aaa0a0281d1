/*
 * Sets the fav column of the phrases row whose id equals p.idPhrase to Settings.FAV when addFav is
 * true, otherwise Settings.NOT_FAV, and returns the changed-row count.
 */
package com.zalrario.parradeveloper.frasesdeldia.Fragments

import android.database.sqlite.SQLiteDatabase
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import org.jetbrains.anko.db.update

class HomeFragmentOnClickFavClosure(private val addFav: Boolean, private val p: Phrase) :
    (SQLiteDatabase) -> Int {
    override fun invoke(database: SQLiteDatabase): Int {

        // Infix to binds looser than +, so the pair's value is the id as a string; zero rows means
        // no match.
        return database.update(
            DBManager.Phrase.TABLE_NAME,
            DBManager.Phrase.COLUMN_FAV to (if (addFav) Settings.FAV else Settings.NOT_FAV)
        ).whereArgs(
            "id = {id}", DBManager.Phrase.COLUMN_ID to p.idPhrase + ""
        )
            .exec()
    }
}
