package com.zalrario.parradeveloper.frasesdeldia

import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DB.DatabaseHelper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phrasesapi.PhrasesApi

// La API de frases de stubs/ detrás del proxy HTTP de la JVM, una vez por cargador de clases
object Api {
    val server: PhrasesApi by lazy { PhrasesApi.start(0).also { it.useAsHttpProxy() } }
}

// Cada prueba empieza con su propia base de datos (DatabaseHelper guarda la instancia en un campo estático)
fun freshApp() {
    Api.server
    DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Settings.PERMISSION_LIST)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Las descargas corren en otros hilos y entregan su resultado al hilo principal; sin idling
// lo entregado queda en la cola sin ejecutarse
fun waitUntil(idling: Boolean = true, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition() && System.currentTimeMillis() < end) {
        if (idling) idle()
        Thread.sleep(20)
    }
    assertTrue("condición no cumplida a tiempo", condition())
}

// Espera, sin ejecutarlas, a que Retrofit deje n respuestas en la cola del hilo principal
fun awaitCallbacks(n: Int) {
    val queue = Looper.getMainLooper().queue
    val first = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
    val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
    fun count() = synchronized(queue) {
        generateSequence(first.get(queue) as Message?) { next.get(it) as Message? }.count { it.callback?.javaClass?.name.orEmpty().startsWith("retrofit2") }
    }
    waitUntil(idling = false) { count() == n }
}

fun startMain(): MainActivity {
    grantPermissions()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
