/*
 * The start, not a test: Robolectric is the app's host here. It starts the stand-in phrases API
 * (stubs/phrases-api) on a free loopback port behind the JVM's HTTP proxy setting, grants the two
 * runtime permissions as a user would, launches MainActivity (the manifest's launcher), lets the
 * phrase of the day arrive, prints the texts on the screen and writes target/start.png.
 */
package com.zalrario.parradeveloper.frasesdeldia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import phrasesapi.PhrasesApi
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val api = PhrasesApi.start(0)
        api.useAsHttpProxy()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Settings.PERMISSION_LIST)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end &&
                (activity.findViewById<RecyclerView>(R.id.recycler_phrase_day)?.adapter?.itemCount ?: 0) == 0) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Deja terminar la carga del fondo (Glide, en otro hilo)
        repeat(10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: target/start.png")
        api.stop()
    }

    // Imprime los textos visibles y da por terminadas las animaciones de entrada de las listas, que
    // aquí solo avanzan con cuadros que nadie dibuja
    private fun printTexts(view: View) {
        view.clearAnimation()
        if (view is ViewGroup) view.layoutAnimation = null
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
