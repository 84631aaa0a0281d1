/*
 * Holds one phrase record with Gson mappings from JSON keys, and is Serializable. The six-argument
 * constructor fills only the fields a favourites row carries, so id, author date and author
 * description stay null.
 */
package com.zalrario.parradeveloper.frasesdeldia.DTO

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Phrase : Serializable{

    @SerializedName("id")
    var id: String? = null

    @SerializedName("phrase")
    var phrase: String? = null

    @SerializedName("author")
    var author: String? = null

    @SerializedName("tag")
    var tag: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("author_date")
    var autorDate: String? = null

    @SerializedName("author_description")
    var autorDescription: String? = null

    @SerializedName("id_phrase")
    var idPhrase: String? = null

    /**
     * Has no SerializedName, so Gson matches it by the property name itself.
     */
    var isFav: String? = null


    /**
     * Not set by either constructor, so it starts false unless changed later.
     */
    var isLocked: Boolean = false


    /**
     * FavFragment builds phrases from database rows with Anko's classParser, which passes a row's
     * columns to a constructor by position, so this parameter order must follow the table's column
     * order.
     */
    constructor(idPhrase: String?, phrase: String?, author: String?, tag: String?, status: String?, isFav: String?){
        this.idPhrase = idPhrase
        this.phrase = phrase
        this.author = author
        this.tag = tag
        this.status = status
        this.isFav = isFav

    }

    constructor()
}
