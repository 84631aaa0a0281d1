/*
 * A singleton that holds the app's constants: Android request codes, the runtime permissions to
 * ask for, favourite flag values, remote image addresses, labels for the camera and gallery
 * options, language names and a row limit.
 */
package com.zalrario.parradeveloper.frasesdeldia.Config

import android.Manifest

object Settings {
    val PERMISSIONS_REQUEST = 0
    val PERMISSION_LIST = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    val NOT_FAV = "0"
    val FAV = "1"
    val RANDOM = "RANDOM()"
    val KEY_RANDOM = "RANDOM"
    val PHRASE = "Phrase"
    val URL_APP_FRASES = "https://play.google.com/store/apps/details?id=com.zalrario.parradeveloper.frasesdeldia"
    val URL_BACKGROUND = "http://phrases-assets.example/assets/apps/phrases/background.png"
    val URL_BACKGROUND_PHRASE_DAY = "http://phrases-assets.example/assets/apps/phrases/background_phrase_day.png"
    val TAKE_PHOTO_REQUEST = 1
    val REQUEST_SELECT_IMAGE_IN_ALBUM = 2
    val TEMP_FOLDER_CAPTURE_PHOTO = "/.hvtempphoto/"
    val OPTION_GALLERY = "Galería"
    val OPTION_CAMERA = "Cámara"
    val SPANISH = "español"
    val ENGLISH = "english"
    val LIMIT_COUNT_ROWS = 10
}
