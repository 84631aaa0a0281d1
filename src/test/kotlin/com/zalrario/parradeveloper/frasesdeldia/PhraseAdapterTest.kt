/*
 * Checks the actions of a phrase card bound by PhraseAdapter, using the phrase-of-the-day card on
 * MainActivity. setUp starts the app, waits for that card and reads the expected Phrase from
 * DAOPhraseDay, so each test compares the card's behaviour with the stored phrase. menu() opens
 * the card's popup and calls its item listener directly. media() and saved() name the n-th
 * MediaStore image row and check that it holds bytes, which is where save and share put their
 * pictures.
 */
package com.zalrario.parradeveloper.frasesdeldia

import android.app.SearchManager
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.zalrario.parradeveloper.frasesdeldia.Activities.PhraseDetailActivity
import com.zalrario.parradeveloper.frasesdeldia.Adapters.PhraseAdapter
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DB.ManagerDAO.DAOPhraseDay
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhraseAdapterTest {

    /**
     * lateinit because all three are set in setUp, after freshApp and start.
     */
    private lateinit var main: MainActivity
    private lateinit var card: View
    private lateinit var frase: Phrase

    // La tarjeta de la frase del día
    @Before
    fun setUp() {
        freshApp()
        main = startMain()
        val list = main.findViewById<RecyclerView>(R.id.recycler_phrase_day)
        // Waits for the card to be laid out, since getChildAt(0) is null before that.
        waitUntil { list.childCount == 1 }
        card = list.getChildAt(0)
        // The phrase stored as the phrase of the day, which the card shows.
        frase = DAOPhraseDay(main).getPhraseDay()
    }

    private fun menu(id: Int) {
        // The options button opens a PopupMenu; the latest one is taken from the shadow and its
        // item listener is called with the chosen item, as a tap would.
        card.findViewById<View>(R.id.btn_options_phrase).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    // La imagen n-ésima guardada en el MediaStore
    private fun media(n: Long) = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, n)
    /**
     * Opens the row's stream and reads one byte: -1 means an empty image, and !! fails when no
     * stream opens.
     */
    private fun saved(n: Long) = main.contentResolver.openInputStream(media(n))!!.use { it.read() != -1 }

    @Test
    fun copyPutsQuotedPhraseOnClipboard() {
        menu(R.id.copy)
        val clip = (main.getSystemService(ClipboardManager::class.java)).primaryClip!!
        // Copy puts the phrase on the clipboard wrapped in curly quotes, as the card shows it.
        assertEquals("“${frase.phrase}”", clip.getItemAt(0).text)
        assertEquals(main.getString(R.string.successCopy), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editAndTapOpenEditorUnlessLocked() {
        menu(R.id.edit)
        // A plain tap on the card opens the editor too; the loop then takes the two started
        // intents in order, the menu's first.
        card.performClick()
        for (i in 1..2) {
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(PhraseDetailActivity::class.java.name, intent.component!!.className)
            // Each intent carries the Phrase serialized under Settings.PHRASE.
            assertEquals(frase.phrase, (intent.getSerializableExtra(Settings.PHRASE) as Phrase).phrase)
        }
        // La frase ligada a la tarjeta, bloqueada: aviso en vez del editor
        val adapter = main.findViewById<RecyclerView>(R.id.recycler_phrase_day).adapter
        // listPhrases is the adapter's private list; the bound Phrase object itself is locked so
        // that the next click sees the flag.
        val ligadas = PhraseAdapter::class.java.getDeclaredField("listPhrases").apply { isAccessible = true }.get(adapter)
        (ligadas as List<*>).filterIsInstance<Phrase>().single().isLocked = true
        card.performClick()
        // Locked: no activity starts, and a dialog titled title_phrase_locked shows instead.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.title_phrase_locked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun saveStoresCardImageAndSnackbarOpensIt() {
        menu(R.id.save)
        idle()
        // After save, image row 1, the first image written in this test, exists and holds data.
        assertTrue(saved(1))
        main.contentResolver.query(media(1), null, null, null, null)!!.use { assertEquals(1, it.count) }
        val raiz = main.window.decorView
        // The success message is read from the design library's snackbar text view inside the
        // window.
        assertEquals(main.getString(R.string.save_img_succes), raiz.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())
        // The snackbar action opens row 1 with ACTION_VIEW.
        raiz.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        val abrir = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abrir.action)
        assertEquals(media(1), abrir.data)
    }

    @Test
    fun shareSendsCardImageThroughChooser() {
        // Share goes through a chooser wrapping ACTION_SEND, whose stream is image row 1, the
        // picture it wrote first.
        menu(R.id.share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val envio = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals(media(1), envio.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(saved(1))
    }

    @Test
    fun withoutPermissionsSaveAndShareAskForThem() {
        // denyPermissions takes back what setup granted, so each action has to ask.
        shadowOf(main.application).denyPermissions(*Settings.PERMISSION_LIST)
        // For both actions the request dialog shows and nothing starts.
        for (id in listOf(R.id.share, R.id.save)) {
            menu(id)
            assertEquals(main.getString(R.string.msg_request_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            assertNull(shadowOf(main).nextStartedActivity)
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the dialog starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun authorPictureSearchesAuthorOnWeb() {
        // Tapping the author picture starts a web search for the author's name.
        card.findViewById<View>(R.id.img_autor).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_WEB_SEARCH, intent.action)
        assertEquals(frase.author, intent.getStringExtra(SearchManager.QUERY))
    }
}
