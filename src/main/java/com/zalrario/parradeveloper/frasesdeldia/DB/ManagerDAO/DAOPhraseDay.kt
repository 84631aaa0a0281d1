/*
 * Reads and writes the phrase tables through the database extension on the given context, with
 * each method running its queries inside one use block. insertPhrasesDay replaces the contents of
 * the phrase-of-the-day table, and getPhraseDay reads that table back as a single row, so both
 * rely on it holding exactly one row. insertPhrase adds to the general phrase table only when the
 * id is absent, while insertPhraseFav and isFav write and check the favourites table by id.
 */
package com.zalrario.parradeveloper.frasesdeldia.DB.ManagerDAO

import android.content.Context
import android.util.Log
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager.PhraseDay
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager.PhraseFav
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import com.zalrario.parradeveloper.frasesdeldia.database
import org.jetbrains.anko.db.TransactionAbortException
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class DAOPhraseDay (private val ctx : Context) {

     private val TAG = DAOPhraseDay::class.java.simpleName

    fun insertPhrasesDay(listPhrases: ArrayList<Phrase>): Int {
        var rows = 0
        ctx.database.use {
            // A delete with no where clause clears every row, so the table only holds phrases from
            // the latest call. An empty list leaves the table empty and returns 0.
            this.delete(PhraseDay.TABLE_NAME)

            if (!listPhrases.isEmpty()) {
                for (p in listPhrases) {

                    Log.d(TAG, "INGRESA A DB LOCAL FRASE DEL DIA: " + p.idPhrase)
                    // Each phrase of the day is stored as NOT_FAV; favourite status lives in the
                    // favourites table, which isFav reads.
                    val rowsInserted = this.insert(PhraseDay.TABLE_NAME,
                            PhraseDay.COLUMN_ID to p.idPhrase,
                            PhraseDay.COLUMN_PHRASE to p.phrase,
                            PhraseDay.COLUMN_AUTHOR to p.author,
                            PhraseDay.COLUMN_TAG to p.tag,
                            PhraseDay.COLUMN_STATUS to p.status,
                            PhraseDay.COLUMN_FAV to Settings.NOT_FAV)

                    // rows adds up the Long value that each insert returns, narrowed to Int.
                    rows += rowsInserted.toInt()
                }
            }
        }
        Log.d(TAG, "SE INSERTAN " + rows.toString() + " REGISTROS")
        return rows
    }

    fun insertPhrase(phrase:Phrase): Int {
        var rows = 0
        ctx.database.use {
            Log.d(TAG, "INGRESA A DB LOCAL FRASE: " + phrase.idPhrase)
            try {
                var rowsInserted : Long = 0
                // Looks up at most one row with the same id, so an existing phrase is left as it
                // is, not overwritten.
                val mPhrase = this.select(DBManager.Phrase.TABLE_NAME)
                        .whereArgs("id = {id}", DBManager.Phrase.COLUMN_ID to phrase.idPhrase + "")
                        .limit(1)
                        .exec{ parseList(classParser<Phrase>())}

                if (mPhrase.isEmpty()) {
                    rowsInserted = this.insert(DBManager.Phrase.TABLE_NAME,
                            DBManager.Phrase.COLUMN_ID to phrase.idPhrase,
                            DBManager.Phrase.COLUMN_PHRASE to phrase.phrase,
                            DBManager.Phrase.COLUMN_AUTHOR to phrase.author,
                            DBManager.Phrase.COLUMN_TAG to phrase.tag,
                            DBManager.Phrase.COLUMN_STATUS to phrase.status,
                            DBManager.Phrase.COLUMN_FAV to Settings.NOT_FAV)
                } else {
                    Log.d(TAG, "YA EXISTE LA FRASE EN DB LOCAL: " + phrase.idPhrase)
                }
                // rowsInserted stays 0 when the phrase already exists, so that case returns 0.
                rows += rowsInserted.toInt()
            }catch (e : TransactionAbortException){
                // The exception is logged and swallowed, so the method returns 0 and does not
                // throw.
                Log.e(TAG, "ERROR AL INSERTAR FRASE EN TABLA DE FRASES: ${e.message} cause: ${e.cause}")
            }
        }
        return rows
    }

     fun insertPhraseFav(phrase: Phrase): Int {
        var rows = 0
        ctx.database.use {
            Log.d(TAG, "INGRESA A DB LOCAL FRASE DEL DIA: " + phrase.idPhrase)

           val mPhraseFav = this.select(PhraseFav.TABLE_NAME)
                    .whereArgs("${PhraseFav.COLUMN_ID} = {id}",
                            "id" to "${phrase.idPhrase}")
                    .exec { parseList(classParser<Phrase>()) }

            // When no row has this id, a new row is inserted already marked FAV. Otherwise the
            // existing row's fav column is set to FAV, and rows holds the number of rows the
            // update changed.
            if (mPhraseFav.isEmpty()) {
                val rowsInserted =  this.insert(PhraseFav.TABLE_NAME,
                        PhraseFav.COLUMN_ID to phrase.idPhrase,
                        PhraseFav.COLUMN_PHRASE to phrase.phrase,
                        PhraseFav.COLUMN_AUTHOR to phrase.author,
                        PhraseFav.COLUMN_TAG to phrase.tag,
                        PhraseFav.COLUMN_STATUS to phrase.status,
                        PhraseFav.COLUMN_FAV to Settings.FAV)
                rows += rowsInserted.toInt()
            }else{

                val rowsInserted = this.update(PhraseFav.TABLE_NAME, PhraseFav.COLUMN_FAV to Settings.FAV)
                        .whereArgs("id = {id}",
                                PhraseFav.COLUMN_ID to phrase.idPhrase + "")
                        .exec()
                rows += rowsInserted
            }
        }
        return rows
    }


     fun getPhraseDay(): Phrase {
        var mPhrase = Phrase()
        ctx.database.use {
            Log.d(TAG, "INGRESA A DB LOCAL FRASE DEL DIA PARA OBTENER LA FRASE ")

            // parseSingle expects exactly one row, which holds after insertPhrasesDay was given a
            // one-element list. The Phrase() assigned above is only a starting value, replaced
            // here.
            mPhrase =  this.select(PhraseDay.TABLE_NAME)
                    .exec { parseSingle(classParser<Phrase>()) }
        }
        return mPhrase
    }

     fun isFav(phrase: Phrase): String {
        var isFav = Settings.NOT_FAV
        ctx.database.use {
            Log.d(TAG, "INGRESA A DB LOCAL FRASE FAVORITA PARA OBTENER LA FRASE FAVORITA ")
            val mPhrase =  this.select(PhraseFav.TABLE_NAME)
                    .whereArgs("${PhraseFav.COLUMN_ID} = {id}",
                            "id" to "${phrase.idPhrase}")
                    .exec { parseList(classParser<Phrase>()) }

            // Any matching row counts as a favourite. The stored fav column is not read, so the
            // row being there decides the result.
            if (!mPhrase.isEmpty()){
                isFav = Settings.FAV
            }
        }
        return isFav
     }
}
