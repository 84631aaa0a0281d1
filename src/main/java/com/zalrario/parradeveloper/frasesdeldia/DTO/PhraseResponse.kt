/*
 * Wraps an API reply: a success flag, message strings and the phrase list under "result".
 */
package com.zalrario.parradeveloper.frasesdeldia.DTO

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class PhraseResponse {

    @SerializedName("response")
    var status: Boolean?

    @SerializedName("message")
    var message: String? = null

    @SerializedName("filter")
    var filter: String? = null

    @SerializedName("href")
    var href: String? = null

    @SerializedName("function")
    var function: String? = null

    @SerializedName("result")
    var phrases: ArrayList<Phrase>? = null

    /**
     * If the reply has no "response" key, status keeps this false.
     */
    init {
        this.status = false
    }
}
