/*
 * Tests MainActivity's three tab fragments (phrase of the day, downloaded phrases and favourites)
 * against the test API and the SQLite tables phrase_day, phrases and phrases_fav. Network loss is
 * faked by clearing the shadow ConnectivityManager's active network, and pull-to-refresh by
 * calling the SwipeRefreshLayout listener directly. Table contents are read with raw queries
 * through the app's DatabaseHelper, and shown() waits until a list has n items with min(n, 2)
 * cards laid out. Tests change the default locale and the HTTP proxy port, so tearDown restores
 * both after each one.
 */
package com.zalrario.parradeveloper.frasesdeldia

import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.design.widget.BottomNavigationView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.Locale

// Las tres pestañas: frase del día, frases y favoritas
@RunWith(RobolectricTestRunner::class)
class TabFragmentsTest {

    /**
     * Captured when JUnit builds the test instance, before any test changes it.
     */
    private val locale = Locale.getDefault()
    /**
     * Fetched anew on each access, from the current application.
     */
    private val cm get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    @Before
    fun setUp() = freshApp()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        // Points the proxy back at the test server, undoing the port that the download test sets.
        Api.server.useAsHttpProxy()
    }

    /**
     * null leaves no active network, for which Connectivity.isConnected returns false; passing the
     * saved NetworkInfo brings it back.
     */
    private fun setNet(n: NetworkInfo?) = shadowOf(cm).setActiveNetworkInfo(n)
    /**
     * Runs f on the SQLiteDatabase of the app's DatabaseHelper through Anko's use and returns its
     * result.
     */
    private fun <T> db(f: SQLiteDatabase.() -> T) = RuntimeEnvironment.getApplication().database.use(f)
    // Primera columna de cada fila
    private fun q(sql: String, vararg args: String) = db { rawQuery(sql, args).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } } }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun MainActivity.str(id: Int) = getString(id)
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Selects the tab as a tap would, then lets queued work run.
     */
    private fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = id
        idle()
    }
    // Espera a que la lista tenga n frases a la vista
    private fun MainActivity.shown(id: Int, n: Int) =
        findViewById<RecyclerView>(id).also { l -> waitUntil { l.adapter?.itemCount == n && l.childCount == minOf(n, 2) } }
    /**
     * Reads laid-out child i, not adapter position i.
     */
    private fun RecyclerView.text(i: Int) = getChildAt(i).findViewById<TextView>(R.id.phrase).text.toString()
    private fun RecyclerView.heart(i: Int) = getChildAt(i).findViewById<View>(R.id.btn_fav).performClick()
    // Robolectric no dibuja, así que la animación del gesto nunca acaba ni avisa: se llama al oyente que puso el fragmento
    private fun MainActivity.swipe(id: Int) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    /**
     * Keeps the current adapter, swipes, then waits for a different adapter with cards, because a
     * refresh installs a new adapter.
     */
    private fun RecyclerView.swiped(a: MainActivity, id: Int) = adapter.let { old -> a.swipe(id); waitUntil { adapter !== old && childCount > 0 } }

    @Test
    fun phraseDayOnlineIsStoredAndShownOnOneCard() {
        val a = startMain()
        val l = a.shown(R.id.recycler_phrase_day, 1)
        val id = q("SELECT id FROM phrase_day").single()
        // Online, the day phrase is stored in phrase_day with an id from the English range
        // 101..112.
        assertTrue(id.toInt() in 101..112)
        // The same phrase is also stored in phrases, not marked as a favourite.
        assertEquals(listOf("0"), q("SELECT fav FROM phrases WHERE id = ?", id))
        // The card shows that phrase in curly quotes.
        assertEquals("“${q("SELECT phrase FROM phrase_day").single()}”", l.text(0))
    }

    @Test
    fun phraseDayOfflineShowsWarningOrStoredPhraseAndSwipeRetries() {
        val net = cm.activeNetworkInfo
        setNet(null)
        val a = startMain()
        // Starting with no network gives the warning and the no-internet toast.
        waitUntil { a.visible(R.id.warning_phrase_day) }
        assertEquals(a.str(R.string.not_access_internet), toast())
        setNet(net)
        // With the network back, the swipe downloads the day phrase.
        a.swipe(R.id.swipe_recycler_phrase_day)
        val text = a.shown(R.id.recycler_phrase_day, 1).text(0)
        assertFalse(a.visible(R.id.warning_phrase_day))
        setNet(null)
        a.tab(R.id.navigation_fav)
        a.tab(R.id.navigation_phrase_day)
        // Offline again, leaving and returning to the tab shows the stored phrase without the
        // warning.
        assertEquals(text, a.shown(R.id.recycler_phrase_day, 1).text(0))
        assertFalse(a.visible(R.id.warning_phrase_day))
    }

    @Test
    fun heartOnPhraseDayAddsAndRemovesFavourite() {
        val a = startMain()
        val l = a.shown(R.id.recycler_phrase_day, 1)
        // The first tap copies phrase_day's id into phrases_fav; the second removes it, each with
        // its own toast.
        l.heart(0)
        assertEquals(q("SELECT id FROM phrase_day"), q("SELECT id FROM phrases_fav"))
        assertEquals(a.str(R.string.msg_success_add_fav), toast())
        l.heart(0)
        assertEquals(emptyList<String>(), q("SELECT id FROM phrases_fav"))
        assertEquals(a.str(R.string.msg_success_remove_fav), toast())
    }

    @Test
    fun homeOnlineStoresNewPhrasesWithFavColumnAndSwipeRefreshes() {
        val a = startMain()
        a.shown(R.id.recycler_phrase_day, 1)
        // The day phrase is already in phrases, so the other one of 101 and 102 is picked to stay
        // absent: a day id of 101 gives 102.
        val fav = if (q("SELECT id FROM phrase_day").single() == "101") "102" else "101"
        // Una favorita que aún no está en la tabla de frases
        db { execSQL("INSERT INTO phrases_fav VALUES (?, ?, ?, ?, ?, ?)", arrayOf(fav, "f", "a", "t", "1", "1")) }
        a.tab(R.id.navigation_home)
        val l = a.shown(R.id.recycler_phrases, 12)
        // Card 0 is the first English phrase from the API.
        assertEquals("“To be, or not to be, that is the question.”", l.text(0))
        assertEquals(12, q("SELECT id FROM phrases").size)
        // After the download only the favourite is marked fav = 1 in phrases.
        assertEquals(listOf(fav), q("SELECT id FROM phrases WHERE fav = ?", "1"))
        // Deleting 112 and swiping shows that a refresh stores the missing row again, with fav 0.
        db { execSQL("DELETE FROM phrases WHERE id = ?", arrayOf("112")) }
        l.swiped(a, R.id.swipe_recycler)
        assertEquals(listOf("0"), q("SELECT fav FROM phrases WHERE id = ?", "112"))
    }

    @Test
    fun homeOfflineShowsWarningOrTenStoredAndRemovingMissingFavouriteFails() {
        val net = cm.activeNetworkInfo
        setNet(null)
        val a = startMain()
        a.tab(R.id.navigation_home)
        // Offline, home shows its warning straight away.
        assertTrue(a.visible(R.id.warning))
        assertEquals(a.str(R.string.not_access_internet), toast())
        setNet(net)
        a.swipe(R.id.swipe_recycler)
        // With the network back, the swipe downloads all 12.
        a.shown(R.id.recycler_phrases, 12)
        assertFalse(a.visible(R.id.warning))
        // Marcada favorita en la tabla de frases pero ausente de las favoritas
        db { execSQL("UPDATE phrases SET fav = ? WHERE id = ?", arrayOf("1", "101")) }
        setNet(null)
        a.tab(R.id.navigation_fav)
        a.tab(R.id.navigation_home)
        // Offline, home lists 10 stored phrases and the assertions expect 101 on card 0; its heart
        // tries to remove a favourite that phrases_fav lacks, giving the failure toast, yet fav in
        // phrases goes back to 0.
        a.shown(R.id.recycler_phrases, 10).heart(0)
        assertEquals(a.str(R.string.msg_unsuccess_remove_fav), toast())
        assertEquals(listOf("0"), q("SELECT fav FROM phrases WHERE id = ?", "101"))
    }

    @Test
    fun heartOnHomeCardFollowsFavouritesAndPhrasesTable() {
        val a = startMain()
        a.shown(R.id.recycler_phrase_day, 1)
        a.tab(R.id.navigation_home)
        val l = a.shown(R.id.recycler_phrases, 12)
        // state joins 101's fav flag with every favourite id, e.g. [1, 101] after adding and [0]
        // after removing.
        val state = { q("SELECT fav FROM phrases WHERE id = ?", "101") + q("SELECT id FROM phrases_fav") }
        l.heart(0)
        assertEquals(a.str(R.string.msg_success_add_fav), toast())
        assertEquals(listOf("1", "101"), state())
        l.heart(0)
        assertEquals(a.str(R.string.msg_success_remove_fav), toast())
        assertEquals(listOf("0"), state())
        // A third tap adds 101 again, so the state is [1, 101] before the swipe.
        l.heart(0)
        // La lista descargada de nuevo no marca la favorita: otro corazón la agrega dos veces
        l.swiped(a, R.id.swipe_recycler)
        l.heart(0)
        // The second add fails and the state stays the same.
        assertEquals(a.str(R.string.msg_unsuccess_add_fav), toast())
        assertEquals(listOf("1", "101"), state())
    }

    @Test
    fun favouritesTabListsRemovesReloadsAndWarnsWhenEmpty() {
        val a = startMain()
        a.shown(R.id.recycler_phrase_day, 1)
        a.tab(R.id.navigation_fav)
        // With no favourites, the tab warns and shows the toast.
        assertTrue(a.visible(R.id.warning))
        assertEquals(a.str(R.string.no_phrases_fav), toast())
        a.tab(R.id.navigation_home)
        // Hearts on cards 0 and 1 add two favourites.
        a.shown(R.id.recycler_phrases, 12).run { heart(0); heart(1) }
        a.tab(R.id.navigation_fav)
        val l = a.shown(R.id.recycler_phrases, 2)
        assertFalse(a.visible(R.id.warning))
        // Removing card 0 leaves card 1's phrase alone in the list.
        l.heart(0)
        assertEquals(a.str(R.string.msg_success_remove_fav), toast())
        assertEquals("“Brevity is the soul of wit.”", a.shown(R.id.recycler_phrases, 1).text(0))
        // In phrases, 101 is back to 0 and 102 stays at 1.
        assertEquals(listOf("0", "1"), q("SELECT fav FROM phrases WHERE id IN (?, ?) ORDER BY id", "101", "102"))
        // Quitada fuera de esta pestaña: deslizar recarga la tabla
        db { execSQL("DELETE FROM phrases_fav") }
        a.swipe(R.id.swipe_recycler)
        // The reload finds no rows; shown(…, 0) waits for zero items and zero cards.
        assertEquals(0, a.shown(R.id.recycler_phrases, 0).adapter!!.itemCount)
        assertTrue(a.visible(R.id.warning))
        assertEquals(a.str(R.string.no_phrases_fav), toast())
    }

    @Test
    fun databaseUpgradeCreatesTheTablesAgain() {
        // onUpgrade runs on an open database, from version 1 to 2.
        db { RuntimeEnvironment.getApplication().database.onUpgrade(this, 1, 2) }
        // All three tables exist afterwards; LIKE 'phrase%' matches each of their names.
        assertEquals(listOf("phrase_day", "phrases", "phrases_fav"), q("SELECT name FROM sqlite_master WHERE name LIKE ? ORDER BY name", "phrase%"))
    }

    // La descarga de cada pestaña acaba, bien o con error, cuando la pantalla ya se cerró
    @Test
    fun downloadsEndingAfterTheScreenClosedAreIgnored() {
        // Binding port 0 gets a free port, and use closes it at once, so connections to it are
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // First against the API server, then against a port with nothing listening, so the
        // downloads end in success and then in error.
        for (port in listOf(Api.server.port(), closedPort)) {
            // http.proxyPort sends the app's plain HTTP through that port.
            System.setProperty("http.proxyPort", "$port")
            grantPermissions()
            // A new activity for each round, built after permissions are granted.
            val c = Robolectric.buildActivity(MainActivity::class.java).setup()
            // La primera descarga ya acabó (tarjeta o aviso); la del gesto y la de la pestaña quedan pendientes
            waitUntil { c.get().findViewById<RecyclerView>(R.id.recycler_phrase_day).adapter!!.itemCount == 1 || toast() == c.get().str(R.string.error_download) }
            c.get().run {
                // The swipe and the home tab each start a download that is still pending while the
                // screen closes.
                swipe(R.id.swipe_recycler_phrase_day)
                findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_home
                // Adds the tab fragment right now so that its download starts.
                supportFragmentManager.executePendingTransactions()
            }
            awaitCallbacks(2)
            // Closes the screen; idle then runs the late callbacks, and the round passes if none
            // of them throws.
            c.pause().stop().destroy()
            idle()
        }
    }

    @Test
    fun deviceLanguagePicksPhrasesAndUnknownOneFallsBack() {
        Locale.setDefault(Locale("es", "ES"))
        val a = startMain()
        val day = a.shown(R.id.recycler_phrase_day, 1).text(0)
        // With a Spanish default locale, the day phrase id falls in 1..12.
        assertTrue(q("SELECT id FROM phrase_day").single().toInt() in 1..12)
        a.tab(R.id.navigation_home)
        // Home lists the Spanish phrases.
        assertEquals("“El que lee mucho y anda mucho, ve mucho y sabe mucho.”", a.shown(R.id.recycler_phrases, 12).text(0))
        // "français": la API responde false con el resultado vacío
        Locale.setDefault(Locale("fr"))
        a.tab(R.id.navigation_phrase_day)
        waitUntil { toast() == "Ocurrió un error" }
        // With an unknown language the day download fails, giving the error toast and no card.
        assertEquals(0, a.findViewById<RecyclerView>(R.id.recycler_phrase_day).adapter!!.itemCount)
        // Las diez guardadas, empezando por la frase del día
        a.tab(R.id.navigation_home)
        // Home falls back to the ten stored phrases, starting with the day phrase.
        assertEquals(day, a.shown(R.id.recycler_phrases, 10).text(0))
    }
}
