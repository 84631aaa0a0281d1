/*
 * Drives PhraseDetailActivity, the editor opened with a Phrase, under Robolectric. The activity is
 * built lazily, so the first use of a comes after setUp has run freshApp and granted the
 * permissions; each later a or fondo reads whatever activity the controller holds, including one
 * made by recreate. Tests tap backgrounds in the horizontal list, answer gallery and camera
 * requests with results, and check the card, the background ImageView, MediaStore rows and started
 * intents. handles registers an outside activity for an action so that implicit intents resolve.
 */
package com.zalrario.parradeveloper.frasesdeldia

import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.InterstitialAd
import com.zalrario.parradeveloper.frasesdeldia.Activities.PhraseDetailActivity
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.support.v7.app.AlertDialog as SupportAlertDialog

@RunWith(RobolectricTestRunner::class)
class PhraseDetailActivityTest {

    /**
     * The card shows the second to fourth arguments: phrase text, author and tag.
     */
    private val controller by lazy {
        val frase = Phrase("7", "Hola mundo", "Ana", "Vida", "1", "0")
        Robolectric.buildActivity(PhraseDetailActivity::class.java, Intent().putExtra(Settings.PHRASE, frase)).setup()
    }
    /**
     * A getter, not a stored value: after controller.recreate() it returns the new activity.
     */
    private val a get() = controller.get()
    private val fondo get() = a.findViewById<ImageView>(R.id.img_background)
    /**
     * Image file used both as gallery content and as the camera's output.
     */
    private val foto = File("stubs/phrases-api/background.png")

    @Before
    fun setUp() {
        // These run before the lazy controller is first touched, so the activity starts with
        // permissions in place.
        freshApp()
        grantPermissions()
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    // Toca el fondo n de la lista; el 0 abre el selector y elige opcion (0 galería, 1 cámara)
    private fun tap(n: Int, opcion: Int? = null) {
        // getChildAt(n) only reaches tiles already laid out on screen.
        a.findViewById<RecyclerView>(R.id.recycler_background).getChildAt(n).findViewById<View>(R.id.background).performClick()
        // performItemClick picks that row in the support AlertDialog's list, as a tap would.
        opcion?.let { (ShadowDialog.getLatestDialog() as SupportAlertDialog).listView.performItemClick(null, it, 0) }
    }

    // Otra app que atiende la acción
    private fun handles(action: String, type: String? = null) {
        val app = ComponentName("otra.app", action)
        shadowOf(a.packageManager).addActivityIfNotPresent(app)
        shadowOf(a.packageManager).addIntentFilterForActivity(app, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            type?.let { addDataType(it) }
        })
    }

    // La imagen n-ésima guardada en el MediaStore
    private fun media(n: Long) = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, n)
    /**
     * Opens the row's stream and reads one byte: -1 means empty, and !! fails when no stream
     * opens.
     */
    private fun saved(n: Long) = a.contentResolver.openInputStream(media(n))!!.use { it.read() != -1 }

    @Test
    fun showsCardAndBackgroundPutsItOnCard() {
        // The card shows the phrase in curly quotes, then the author and the tag.
        assertEquals(listOf("“Hola mundo”", "Ana", "Vida"), listOf(R.id.phrase, R.id.autor, R.id.tagPhrase).map(::text))
        val lista = a.findViewById<RecyclerView>(R.id.recycler_background)
        // Ten background tiles in a horizontal list.
        assertEquals(10, lista.adapter!!.itemCount)
        assertEquals(LinearLayoutManager.HORIZONTAL, (lista.layoutManager as LinearLayoutManager).orientation)
        tap(3)
        // tap(3) puts background03 on the card, as recorded by the shadow's resource id.
        assertEquals(R.drawable.background03, shadowOf(fondo.drawable).createdFromResId)
    }

    @Test
    fun galleryImageBecomesBackground() {
        handles(Intent.ACTION_GET_CONTENT, "image/*")
        // Cancel first, then OK with no data; only the second gives a toast, so one toast in
        // total.
        for (resultado in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            tap(0, 0)
            val galeria = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.action)
            shadowOf(a).receiveResult(galeria.intent, resultado, null)
        }
        // Cancelado: nada cambia; sin datos: aviso
        assertEquals(a.getString(R.string.error_capture_image), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        // Neither result changed the background.
        assertNull(fondo.drawable)
        tap(0, 0)
        val imagen = Uri.parse("content://fotos/1")
        // Registering a stream for the content Uri lets the activity read the image through its
        // resolver.
        shadowOf(a.contentResolver).registerInputStream(imagen, foto.inputStream())
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(imagen))
        // Decoding may finish later, so the test waits for a BitmapDrawable.
        waitUntil { fondo.drawable is BitmapDrawable }
    }

    // La cámara escribe la foto en el fichero de la fila que la app creó en el MediaStore y, como
    // suele hacer con EXTRA_OUTPUT, responde OK sin datos; con recreate la pantalla se recrea antes
    private fun takePhoto(recreate: Boolean = false): File {
        // Option 1 of the picker dialog is the camera.
        tap(0, 1)
        val camara = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.action)
        // EXTRA_OUTPUT holds the MediaStore row the app created; its DATA column gives the file
        // path.
        val fila = camara.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val fichero = a.contentResolver.query(fila, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)!!
                .use { it.moveToFirst(); File(it.getString(0)) }
        // Overwrites that file as the camera would.
        foto.copyTo(fichero, true)
        // Recreating before the result checks that the new instance still handles the pending
        // photo.
        if (recreate) controller.recreate()
        // Null data, so the activity has to use the output location it set up.
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null)
        return fichero
    }

    @Test
    fun cameraPhotoBecomesBackgroundAndIsDeletedOnNextPickAndOnClose() {
        handles(MediaStore.ACTION_IMAGE_CAPTURE)
        val primera = takePhoto()
        waitUntil { fondo.drawable is BitmapDrawable }
        tap(1)
        // Picking built-in background 1 deletes the first photo's file.
        assertFalse(primera.exists())
        val segunda = takePhoto(recreate = true)
        waitUntil { fondo.drawable is BitmapDrawable }
        controller.pause().stop().destroy()
        // Destroying the screen deletes the second photo, even though it was taken across a
        // recreate.
        assertFalse(segunda.exists())
    }

    @Test
    fun withoutPermissionsPickAndToolbarAskForThem() {
        // Takes back the permissions granted in setUp.
        shadowOf(a.application).denyPermissions(*Settings.PERMISSION_LIST)
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        // The three actions: the picker tile, save and share; each must show the request dialog.
        for (accion in listOf({ tap(0) }, { a.onOptionsItemSelected(menu.findItem(R.id.action_save_edit)) }, { a.onOptionsItemSelected(menu.findItem(R.id.action_share)) })) {
            accion()
            assertEquals(a.getString(R.string.msg_request_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        }
        // None of them started an activity.
        assertNull(shadowOf(a).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the dialog starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    /**
     * Collects the EditTexts depth-first in child order, so the list follows the layout: phrase,
     * author, tag.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun editDialogWritesPhraseBackOnCard() {
        // createPhrase opens the edit dialog, filled in from the card.
        a.findViewById<View>(R.id.createPhrase).performClick()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        val campos = edits(dialogo.window!!.decorView)
        assertEquals(listOf("“Hola mundo”", "Ana", "Vida"), campos.map { it.text.toString() })
        // Fields are replaced in the order collected.
        listOf("Adiós", "Bea", "Amor").forEachIndexed { i, s -> campos[i].setText(s) }
        dialogo.getButton(BUTTON_POSITIVE).performClick()
        idle()
        // The card now shows the new texts, with no curly quotes around the phrase.
        assertEquals(listOf("Adiós", "Bea", "Amor"), listOf(R.id.phrase, R.id.autor, R.id.tagPhrase).map(::text))
    }

    @Test
    fun toolbarSavesAndSharesCard() {
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        // Save writes image row 1 and confirms it with the snackbar.
        a.onOptionsItemSelected(menu.findItem(R.id.action_save_edit))
        idle()
        assertEquals(a.getString(R.string.save_img_succes), a.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())
        a.onOptionsItemSelected(menu.findItem(R.id.action_share))
        val envio = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        // Share writes its own copy as row 2, after save's row 1, and both rows must hold data.
        assertEquals(media(2), envio.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(saved(1) && saved(2))
    }

    @Test
    fun bannerAndInterstitialCloseEndsScreen() {
        // mAdView is the very banner view from the layout.
        assertTrue(a.mAdView === a.findViewById<View>(R.id.adView))
        // mInterstitialAd is private and read by reflection; calling onAdClosed on its listener
        // must finish the activity.
        val intersticial = PhraseDetailActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }
        (intersticial.get(a) as InterstitialAd).adListener!!.onAdClosed()
        assertTrue(a.isFinishing)
    }
}
