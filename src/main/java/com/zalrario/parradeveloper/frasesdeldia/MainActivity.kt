/*
 * Hosts the main screen, which swaps three fragments into one container from a bottom navigation
 * bar and offers search, random and share actions in the toolbar. Push registration runs first in
 * onCreate. On API 23 and later the runtime permission flow then runs, and init (navigation
 * listener, phrase-of-the-day fragment and banner ad) starts only when that flow ends: all
 * granted, refused by the system, or declined in the retry dialog. Search text and the random
 * action go to homeFragment, which is only assigned when the home tab is selected, so those
 * actions do nothing unless that fragment is on screen.
 */
package com.zalrario.parradeveloper.frasesdeldia

import android.annotation.TargetApi
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView

import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.Fragments.FavFragment
import com.zalrario.parradeveloper.frasesdeldia.Fragments.HomeFragment
import com.zalrario.parradeveloper.frasesdeldia.Fragments.PhraseDayFragment
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.pushbots.push.Pushbots

import org.jetbrains.anko.alert

class MainActivity : AppCompatActivity() {

    /**
     * Log tag taken from the runtime class name.
     */
    val TAG = javaClass.simpleName

    /**
     * Assigned only in the home branch of the navigation listener, and read by the search, close
     * and random handlers while it is added.
     */
    private lateinit var homeFragment: HomeFragment

    /**
     * Set from Settings.PERMISSION_LIST in onCreate; verifyPermissions force-unwraps the array it
     * receives.
     */
    var listPermission: Array<String>? = null
    private var permissionsGranted: Boolean = false
    /**
     * Permissions refused in the latest result, rebuilt on each onRequestPermissionsResult and
     * reused both for the system-denial check and for the retry request.
     */
    var penddingPermissionList: MutableList<String> = ArrayList()
    var u: Utils = Utils(this)

    lateinit var mAdView: AdView

    /**
     * Each tab sets the title, shows the random and search items only on the home tab, and
     * replaces the container; true marks the tab as selected, while an unknown id falls through to
     * false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener{item ->

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val itemMenuRandom = toolbar.menu.findItem(R.id.action_random)
        val itemSearch = toolbar.menu.findItem(R.id.searchMenu)

        when (item.itemId) {
            R.id.navigation_fav -> {
                title = getString(R.string.name_section_fav)
                val favFragment = FavFragment.newInstance()
                itemMenuRandom.setVisible(false)
                itemSearch.setVisible(false)
                openFragment(favFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_home -> {
                title = getString(R.string.name_section_home)
                // A new HomeFragment is built on every home click and replaces the stored
                // reference, so the toolbar actions reach the most recently created one.
                homeFragment = HomeFragment.newInstance()
                itemMenuRandom.setVisible(true)
                itemSearch.setVisible(true)
                openFragment(homeFragment)
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_phrase_day -> {
                title = getString(R.string.name_section_phrase_day)
                val phraseDay = PhraseDayFragment.newInstance()
                itemMenuRandom.setVisible(false)
                itemSearch.setVisible(false)
                openFragment(phraseDay)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Registration goes through the shared instance, so init has to run before it.
        Pushbots.sharedInstance().init(this)
        Pushbots.sharedInstance().registerForRemoteNotifications()

        listPermission = Settings.PERMISSION_LIST //Obtiene la lista de permisos a solicitar
        u = Utils(this)
        //Valida que el dispositivo sea actual a Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            verifyPermissions(listPermission) //Verifica que se tengan los permisos
        } else {
            init()
        }
    }

    internal fun init() {
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.navigationView)
        bottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        title = getString(R.string.name_section_phrase_day)

        val phraseDay = PhraseDayFragment.newInstance()
        // The first fragment stays off the back stack, so Back on it leaves the activity
        supportFragmentManager.beginTransaction().replace(R.id.container, phraseDay).commit()

        initAdds()

    }

    /**
     * When the check on u passes, init runs at once; otherwise a request tagged with
     * Settings.PERMISSIONS_REQUEST starts, and init waits for onRequestPermissionsResult.
     */
    fun verifyPermissions(listPermission: Array<String>?) {
        if (u.hasAllPermission(this)) {
            //Se tienen todos los permisos
            Log.d(TAG, "OBTIENE DATOS DEL DISPOSITIVO")

            init()
        } else {
            Log.d(TAG, "SE SOLICITAN PERMISOS")

            ActivityCompat.requestPermissions(this, listPermission!!, Settings.PERMISSIONS_REQUEST)
        }
    }

    /**
     * Esta función es usada cuando se tienen permisos perdidos en el intento de solicitud de permiso.<br></br>
     * Valida si existe una regla para identificar si el sistema denegó uno o más permisos
     * @return boolean
     */
    @TargetApi(23)
    fun verifyPermissionsDenegedBySystem(): Boolean {
        // shouldShowRequestPermissionRationale returns false for a refused permission that can no
        // longer be asked for, so the first such entry makes this return true; an empty list
        // returns false.
        for (i in penddingPermissionList.indices) {
            val result = shouldShowRequestPermissionRationale(penddingPermissionList[i])
            if (result == false) {
                Log.d(TAG, "SE DENEGO POR EL SISTEMA: " + penddingPermissionList[i])
                return true
            }

        }
        return false
    }

    /**
     * Starts by assuming success and clearing the pending list. A different request code or an
     * empty result array skips every branch, so init is not called.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionsGranted = true
        penddingPermissionList.clear()

        if (requestCode == Settings.PERMISSIONS_REQUEST && grantResults.isNotEmpty()) {
            // For example, results GRANTED and DENIED for two permissions leave permissionsGranted
            // false and only the second name in penddingPermissionList.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false
                    penddingPermissionList.add(permissions[i])
                }
            }

            if (permissionsGranted) {
                //Se tienen permisos
                Log.d(TAG, "PERMISOS CONCEDIDOS")

                init()
            } else {
                // If a refused permission can no longer be requested, asking again would show no
                // system dialog, so the app goes on with init. Otherwise a non-cancelable alert
                // lets the user ask again for only the refused permissions or continue without
                // them.
                if (verifyPermissionsDenegedBySystem()) {

                    init()
                } else {
                    val msg = getString(R.string.msg_repit_request_permission)
                    alert(msg, getString(R.string.txt_warning)) {
                        isCancelable = false

                        positiveButton(R.string.btn_request_permission_again) {
                            // Re-enters verifyPermissions with just the refused names, so the
                            // cycle repeats until everything is granted, the system blocks a
                            // permission, or the user cancels.
                            verifyPermissions(penddingPermissionList.toTypedArray())
                        }

                        negativeButton(R.string.btn_cancel_request_permission_again) {
                            init()
                        }
                    }.show()
                }
            }
        }
    }

    /**
     * Abre un fragmento sin parámetros
     *
     * @param fragment Contiene el objeto a sustituir
     */
    fun openFragment(fragment: Fragment) {
        // Because of addToBackStack, Back returns to the previous fragment instead of leaving the
        // activity; commit only schedules the transaction.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Abre un fragmento con parámetros
     *
     * @param fragment Contiene el objeto a sustituir
     * @param args     contiene los parámetros
     */
    fun openFragmentWithExtras(fragment: Fragment, args: Bundle) {
        // Arguments are attached before the transaction commits, so the fragment already has them
        // when it is created.
        fragment.arguments = args
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        val item = menu.findItem(R.id.searchMenu)

        val searchView = item?.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Links the view to the searchable configuration declared for this component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))


        // Opening, clearing and closing the search all pass the literal text "null" through
        // loadQuery to the home fragment.
        searchView.setOnSearchClickListener {
            loadQuery("null")
        }


        // Submit forwards any non-empty query, but text changes forward only from two characters
        // on: "a" is ignored and "am" searches. Returning false keeps the view's default handling.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let {
                    if (query.isNotEmpty()) {
                        loadQuery(query)
                    }

                    if (query.isEmpty()) {
                        loadQuery("null")
                    }
                }

                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    if (newText.length > 1) {
                        loadQuery(newText)
                    }

                    if (newText.isEmpty()) {
                        loadQuery("null")
                    }
                }

                return false
            }
        })

        // After the "null" search it also calls homeFragment.init, and returning false keeps the
        // default close behaviour.
        searchView.setOnCloseListener {
            loadQuery("null")
            if (::homeFragment.isInitialized && homeFragment.isAdded) homeFragment.init()
            false
        }

        return true
    }

    /**
     * Settings is consumed with no action. Handled ids return true and all others go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        when (item.itemId) {
            R.id.action_settings -> {
            }

            R.id.action_random -> {
                if (::homeFragment.isInitialized && homeFragment.isAdded) {
                    homeFragment.setRandomPhrases()
                }
            }

            R.id.action_share -> {
                shareApp()
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Drops null or empty text, so only non-empty queries reach homeFragment.loadSearchPhrase, and
     * only while that fragment is added.
     */
    private fun loadQuery(query: String?) {
        query?.let {
            if (query.isNotEmpty()) {
                if (::homeFragment.isInitialized && homeFragment.isAdded) {
                    homeFragment.loadSearchPhrase(query)
                }
            }
        }
    }


    /**
     * Sends Settings.URL_APP_FRASES as plain text through ACTION_SEND, without wrapping the intent
     * in a chooser.
     */
    private fun shareApp() {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_TEXT, Settings.URL_APP_FRASES)
        sharingIntent.type = "text/plain"
        startActivity(sharingIntent)
    }

    /**
     * Initializes the ads SDK with the app id, then loads a request into the banner. The listener
     * is set after loadAd, and onAdClosed calls this method again, so every closed ad repeats
     * initialization and loads a new request on the same view.
     */
    private fun initAdds() {
        MobileAds.initialize(this, getString(R.string.ad_app_id))

        mAdView = findViewById(R.id.adViewPhrase)

        val adRequest = AdRequest.Builder()
                .build()

        mAdView.loadAd(adRequest)

        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            // Vuelve a cargar un anuncio al cerrarse el actual
            override fun onAdClosed() {
                initAdds()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClicked() {
            }
        }
    }
}
