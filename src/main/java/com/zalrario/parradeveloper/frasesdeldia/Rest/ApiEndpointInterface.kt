/*
 * Declares the Retrofit endpoints that fetch phrase data for a given language, plus a factory that
 * builds an implementation with a Gson converter, so each returned Call yields a PhraseResponse.
 */
package com.zalrario.parradeveloper.frasesdeldia.Rest

import com.zalrario.parradeveloper.frasesdeldia.DTO.PhraseResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiEndpointInterface {

    @GET("user/getPhraseDay")
    fun getPhraseDay(@Query("language") language: String): Call<PhraseResponse>

    @GET("user/getAll")
    fun getPhrase(@Query("language") language: String): Call<PhraseResponse>


    companion object Factory {
       val  BASE_URL = "http://api.example/public/"

        // Each call builds a new Retrofit instance, and endpoint paths resolve relative to
        // BASE_URL.
        fun create(): ApiEndpointInterface {
            val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

            return retrofit.create(ApiEndpointInterface::class.java)
        }
    }
}
