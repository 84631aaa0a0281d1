/*
 * Exercises MainActivity under Robolectric against the phrases API, with every test starting from
 * freshApp. Several tests wait for the phrase-of-the-day card before using the toolbar menu or the
 * tabs. The helpers read the screen in two ways: dayCard and home wait on the live RecyclerViews,
 * while texts binds a fresh holder for each adapter position so that items off screen count too.
 * stored reads the phrases table directly and quotes each row the way the cards do, so search and
 * random results can be compared with the database.
 */
package com.zalrario.parradeveloper.frasesdeldia

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Bundle
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.SearchView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DB.DatabaseHelper
import com.zalrario.parradeveloper.frasesdeldia.Fragments.FavFragment
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The Robolectric application, used by stored() and the permission shadows; JUnit builds a new
     * test instance for each test, so it is read anew every time.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test begins from whatever freshApp sets up, before any activity is built.
     */
    @Before
    fun setUp() = freshApp()

    // Texto de la tarjeta de la frase del día, cuando ya se muestra
    private fun dayCard(activity: MainActivity): String {
        var list: RecyclerView? = null
        // The lambda looks the list up again on every check, since the fragment holding it may not
        // exist yet; it needs one adapter item and also one laid-out child, because getChildAt(0)
        // below is null until layout has run.
        waitUntil { list = activity.findViewById(R.id.recycler_phrase_day); list?.adapter?.itemCount == 1 && list?.childCount == 1 }
        return list!!.getChildAt(0).findViewById<TextView>(R.id.phrase).text.toString()
    }

    // Abre la pestaña de frases y espera las 12 frases en inglés de la API
    private fun home(activity: MainActivity): RecyclerView {
        // Setting selectedItemId goes through the bottom navigation's selection listener, the same
        // path a tap takes.
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_home
        waitUntil { activity.findViewById<RecyclerView>(R.id.recycler_phrases)?.adapter?.itemCount == 12 }
        return activity.findViewById(R.id.recycler_phrases)
    }

    /**
     * Returns the toolbar menu item with that id; as a platform type, a missing item only fails
     * when it is used.
     */
    private fun item(activity: MainActivity, id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    // Textos de todas las tarjetas de la lista, como las pinta el adaptador
    private fun texts(list: RecyclerView): List<String> {
        // The !! fails the test at once if no adapter has been set yet.
        val a = list.adapter!!
        return (0 until a.itemCount).map { i ->
            val holder = a.createViewHolder(list, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }
            holder.itemView.findViewById<TextView>(R.id.phrase).text.toString()
        }
    }

    // Frases guardadas en la tabla phrases que contienen q, entre comillas como en las tarjetas
    private fun stored(q: String) = DatabaseHelper.Instance(app).readableDatabase.rawQuery("SELECT phrase FROM phrases", null).use { c ->
        generateSequence { if (c.moveToNext()) "“${c.getString(0)}”" else null }.filter { it.contains(q, true) }.toList()
    }

    @Test
    fun startWithPermissionsInitsAtOnceAndShowsPhraseOfTheDay() {
        val activity = startMain()
        // With the permissions already granted, setup must not ask for any.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(activity.getString(R.string.name_section_phrase_day), activity.title)
        // A non-null ad listener shows the banner was set up during start.
        assertNotNull(activity.findViewById<AdView>(R.id.adViewPhrase).adListener)
        // Reads the API response directly, then checks that it contains the card's phrase once the
        // curly quotes the card adds are trimmed off.
        val api = URL("http://api.example/public/user/getPhraseDay?language=english").readText()
        assertTrue(api.contains(dayCard(activity).trim('“', '”')))
    }

    @Test
    fun refusedPermissionIsAskedAgainAloneThenCancelGoesOn() {
        // Built without granting anything, so setup itself asks for the whole
        // Settings.PERMISSION_LIST.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(Settings.PERMISSION_LIST, request.requestedPermissions)
        // The container stays empty: start waits for the answer to the permission request.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.container))
        // Concede el almacenamiento y niega la cámara, que aún se puede volver a pedir
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // A true rationale marks the permission as one that may still be asked again, which is
        // what selects the repeat dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        // Results match requestedPermissions by position: GRANTED goes with the first entry of the
        // list and DENIED with the second.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.msg_repit_request_permission), shadowOf(dialog).message)
        // Not cancelable, so the user has to pick one of its buttons.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idle()
        // Only the permission that is still denied is requested again, here CAMERA on its own.
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.container))
        // Vuelve a negarla y sigue sin permisos
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button stops asking; the screen must then start anyway, which dayCard waits
        // for.
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        dayCard(activity)
    }

    @Test
    fun permissionRefusedBySystemInitsWithoutDialog() {
        // Built without permissions, so a request is pending when the result below arrives.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // shouldShowRequestPermissionRationale da false: el sistema ya no mostrará su diálogo
        activity.onRequestPermissionsResult(Settings.PERMISSIONS_REQUEST, Settings.PERMISSION_LIST, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // Both are denied and no rationale is set, which Robolectric reports as false, so no
        // dialog shows and start goes on.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        dayCard(activity)
    }

    @Test
    fun navigationChangesTitleAndShowsSearchAndRandomOnlyOnHome() {
        val activity = startMain()
        dayCard(activity)
        // check compares the title and the visibility of search and random, which must be visible
        // only on the home tab.
        fun check(title: Int, onHome: Boolean) {
            assertEquals(activity.getString(title), activity.title)
            assertEquals(onHome, item(activity, R.id.searchMenu).isVisible)
            assertEquals(onHome, item(activity, R.id.action_random).isVisible)
        }
        check(R.string.name_section_phrase_day, false)
        home(activity)
        check(R.string.name_section_home, true)
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_fav
        check(R.string.name_section_fav, false)
        // The empty-favourites toast shows that the favourites tab has loaded.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.no_phrases_fav) }
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_phrase_day
        check(R.string.name_section_phrase_day, false)
        dayCard(activity)
    }

    @Test
    fun searchListsStoredPhrasesContainingTextAndClearingReloads() {
        val activity = startMain()
        dayCard(activity)
        val list = home(activity)
        val search = item(activity, R.id.searchMenu).actionView as SearchView
        // A single typed character leaves the list as it was, still 12 items.
        search.setQuery("f", false)
        assertEquals(12, list.adapter!!.itemCount)
        // Two characters filter to the stored phrases that contain them, here exactly 2.
        search.setQuery("fe", false)
        assertEquals(stored("fe"), texts(list))
        assertEquals(2, texts(list).size)
        // Submitting filters even with a single character.
        search.setQuery("k", true)
        assertEquals(stored("k"), texts(list))
        // Cerrar la búsqueda vuelve a cargar la lista
        search.setQuery("", false)
        // Closing the search view brings back the 12 downloaded phrases.
        search.isIconified = true
        waitUntil { list.adapter!!.itemCount == 12 }
        // Abrirla, borrar el texto o enviarlo vacío también recarga la lista
        search.isIconified = false
        search.setQuery("fear", false)
        search.setQuery("", false)
        // Clearing the text reloads the list, giving at least Settings.LIMIT_COUNT_ROWS items
        // instead of a search result.
        assertTrue("borrar deja ${list.adapter!!.itemCount} frases", list.adapter!!.itemCount >= Settings.LIMIT_COUNT_ROWS)
        search.setQuery("fear", false)
        // SearchView no envía un texto vacío; se llama a su listener como lo haría
        ReflectionHelpers.getField<SearchView.OnQueryTextListener>(search, "mOnQueryChangeListener").onQueryTextSubmit("")
        assertTrue(list.adapter!!.itemCount >= Settings.LIMIT_COUNT_ROWS)
    }

    @Test
    fun randomShowsTenStoredPhrasesInRandomOrder() {
        val activity = startMain()
        dayCard(activity)
        val list = home(activity)
        // Random is chosen twice through onOptionsItemSelected, the entry point a menu tap uses.
        activity.onOptionsItemSelected(item(activity, R.id.action_random))
        val first = texts(list)
        activity.onOptionsItemSelected(item(activity, R.id.action_random))
        val second = texts(list)
        // Ten distinct texts: each pick holds ten different phrases.
        assertEquals(10, first.toSet().size)
        // stored("") returns every stored phrase, so both picks must come from the table.
        assertTrue(stored("").containsAll(first + second))
        // The two picks must differ, in order or in content.
        assertNotEquals(first, second)
    }

    @Test
    fun searchAndRandomDoNothingWhileHomeIsNotOnScreen() {
        val activity = startMain()
        dayCard(activity)
        val search = item(activity, R.id.searchMenu).actionView as SearchView
        // useAll fires random, a submitted search, a cleared query and closing the search, none of
        // which may change a list that is not on screen.
        fun useAll() {
            activity.onOptionsItemSelected(item(activity, R.id.action_random))
            search.setQuery("fe", true)
            search.setQuery("", false)
            search.isIconified = true
        }
        // Antes de abrir la pestaña de frases, y al volver atrás desde ella
        useAll()
        home(activity)
        // Back leaves the home tab; idle lets the pop finish before useAll runs.
        activity.onBackPressed()
        idle()
        useAll()
        // The day card still showing confirms that the actions left the screen working.
        dayCard(activity)
    }

    @Test
    fun utilsOpensFragmentsInTheActivityContainer() {
        val activity = startMain()
        // Utils is built on the activity, whose R.id.container receives the fragments.
        val u = Utils(activity)
        u.openFragment(FavFragment.newInstance())
        // idle runs any queued fragment transaction before the container is checked.
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is FavFragment)
        u.openFragmentWithExtras(FavFragment.newInstance(), Bundle().apply { putString("k", "v") })
        idle()
        // The bundle reaches the fragment as its arguments.
        assertEquals("v", activity.supportFragmentManager.findFragmentById(R.id.container)!!.arguments!!.getString("k"))
    }

    @Test
    fun shareAppSendsStoreLinkAsPlainText() {
        val activity = startMain()
        dayCard(activity)
        activity.onOptionsItemSelected(item(activity, R.id.action_share))
        // The share intent is taken from the shadow's queue of started activities.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals(Settings.URL_APP_FRASES, sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
