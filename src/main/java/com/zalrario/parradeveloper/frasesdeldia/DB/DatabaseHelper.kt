/*
 * Defines the local SQLite schema through Anko's ManagedSQLiteOpenHelper and shares one helper per
 * process. The database "Phrases", version 1, has three tables with the same six text columns,
 * each keyed by a unique id. Callers get the helper through Instance, which builds it on first
 * use; onCreate runs when the database file is first made, and onUpgrade runs when the version
 * number goes up.
 */
package com.zalrario.parradeveloper.frasesdeldia.DB

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager.Phrase
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager.PhraseDay
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager.PhraseFav
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class DatabaseHelper : ManagedSQLiteOpenHelper {

    constructor(ctx: Context) : super(ctx, "Phrases", null, 1)

    override fun onCreate(database: SQLiteDatabase) {
        // The true flag adds IF NOT EXISTS, so calling onCreate again from onUpgrade does not fail
        // on a table that still exists.
        database.createTable(Phrase.TABLE_NAME, true,
                Phrase.COLUMN_ID to  TEXT + PRIMARY_KEY + UNIQUE,
                Phrase.COLUMN_PHRASE to  TEXT,
                Phrase.COLUMN_AUTHOR to  TEXT,
                Phrase.COLUMN_TAG to TEXT,
                Phrase.COLUMN_STATUS to TEXT,
                Phrase.COLUMN_FAV to TEXT)

        database.createTable(PhraseFav.TABLE_NAME, true,
                Phrase.COLUMN_ID to  TEXT + PRIMARY_KEY + UNIQUE,
                Phrase.COLUMN_PHRASE to  TEXT,
                Phrase.COLUMN_AUTHOR to  TEXT,
                Phrase.COLUMN_TAG to TEXT,
                Phrase.COLUMN_STATUS to TEXT,
                Phrase.COLUMN_FAV to TEXT)

        database.createTable(PhraseDay.TABLE_NAME, true,
                PhraseDay.COLUMN_ID to  TEXT + PRIMARY_KEY + UNIQUE,
                PhraseDay.COLUMN_PHRASE to  TEXT,
                PhraseDay.COLUMN_AUTHOR to  TEXT,
                PhraseDay.COLUMN_TAG to TEXT,
                PhraseDay.COLUMN_STATUS to TEXT,
                PhraseDay.COLUMN_FAV to TEXT)
    }

    companion object {
        private var instance: DatabaseHelper? = null

        /**
         * Synchronized so that two threads calling at once cannot build two helpers. The helper
         * keeps the application context, not the caller's, so it holds no activity.
         */
        @Synchronized fun Instance(context: Context): DatabaseHelper {
            if (instance == null) {
                instance = DatabaseHelper(context.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * All stored phrases, favourites and the phrase of the day are lost here, because each table
     * is dropped before it is made again empty.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drops the old tables on upgrade and creates them again
        database.dropTable(Phrase.TABLE_NAME, true)
        database.dropTable(PhraseFav.TABLE_NAME, true)
        database.dropTable(PhraseDay.TABLE_NAME, true)
        onCreate(database)
    }
}
