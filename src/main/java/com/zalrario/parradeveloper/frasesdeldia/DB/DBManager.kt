/*
 * Defines three phrase row types with the same five fields. Each has a companion object naming its
 * table and columns, so the three differ only in the table they refer to.
 */
package com.zalrario.parradeveloper.frasesdeldia.DB

class DBManager {

    /**
     * A row of the phrases table. Its status is a String, the same type as the "0" and "1" flag
     * values in Settings.
     */
    data class Phrase(val id: Int, val phrase: String, val author: String, val tag: String, val status: String) {

        companion object {
            val TABLE_NAME = "phrases"
            val COLUMN_ID = "id"
            val COLUMN_PHRASE = "phrase"
            val COLUMN_AUTHOR = "author"
            val COLUMN_TAG = "tag"
            val COLUMN_STATUS = "status"
            val COLUMN_FAV = "fav"
        }

    }

    /**
     * Same fields as Phrase, but bound to the phrases_fav table.
     */
    data class PhraseFav(val id: Int, val phrase: String, val author: String, val tag: String, val status: String) {

        companion object {
            val TABLE_NAME = "phrases_fav"
            val COLUMN_ID = "id"
            val COLUMN_PHRASE = "phrase"
            val COLUMN_AUTHOR = "author"
            val COLUMN_TAG = "tag"
            val COLUMN_STATUS = "status"
            val COLUMN_FAV = "fav"
        }

    }

    /**
     * Same fields again, but bound to the phrase_day table.
     */
    data class PhraseDay(val id: Int, val phrase: String, val author: String, val tag: String, val status: String) {

        companion object {
            val TABLE_NAME = "phrase_day"
            val COLUMN_ID = "id"
            val COLUMN_PHRASE = "phrase"
            val COLUMN_AUTHOR = "author"
            val COLUMN_TAG = "tag"
            val COLUMN_STATUS = "status"
            val COLUMN_FAV = "fav"
        }

    }

}
