package com.zalrario.parradeveloper.frasesdeldia.Network

import android.content.Context
import android.net.ConnectivityManager

class Connectivity {

    // Verdadero cuando el dispositivo tiene una red conectada
    fun isConnected(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }
}
