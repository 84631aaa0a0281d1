/*
 * Shows one phrase of the day in a RecyclerView inside a pull-to-refresh layout, with favorite
 * toggling and an interstitial ad. When the view is created, the refresh spinner is turned on and
 * init reads the device language. getPhraseDay then either starts a background task when connected
 * or, offline, loads the stored phrase from the local database, showing a warning panel if that
 * table is empty. processDownload fetches phrases with Retrofit, fillDataBase stores them and
 * reads back the day's phrase, and loadPhrase sets its favorite state and shows it as a one-item
 * list. onClickFav shows a loaded interstitial, then inserts or deletes the favorite row.
 */
package com.zalrario.parradeveloper.frasesdeldia.Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.RelativeLayout

import com.zalrario.parradeveloper.frasesdeldia.Adapters.PhraseAdapter
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager
import com.zalrario.parradeveloper.frasesdeldia.DB.ManagerDAO.DAOPhraseDay
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import com.zalrario.parradeveloper.frasesdeldia.DTO.PhraseResponse
import com.zalrario.parradeveloper.frasesdeldia.database
import com.zalrario.parradeveloper.frasesdeldia.Interface.OnItemClick
import com.zalrario.parradeveloper.frasesdeldia.Network.Connectivity
import com.zalrario.parradeveloper.frasesdeldia.R
import com.zalrario.parradeveloper.frasesdeldia.Rest.ApiEndpointInterface
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.support.v4.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhraseDayFragment : Fragment(), OnItemClick {


    /**
     * Assigned only in initAddInsterstitial, which runs at the end of init, so onClickFav needs
     * init to have run first or reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Assigned in onViewCreated before init, so the offline branch of getPhraseDay can already use
     * it.
     */
    lateinit var u : Utils

    val TAG = javaClass.simpleName

    private var adapter: RecyclerView.Adapter<PhraseAdapter.ViewHolder>? = null
    /**
     * Starts empty, so the first adapter shows no rows. processDownload later replaces this
     * reference, but the rows on screen always come from the list that loadPhrase builds.
     */
    private var listPhrases: MutableList<Phrase> = mutableListOf()

    var c = Connectivity()

    /**
     * Lowercased name of the default locale's language, written in that same language (for example
     * "english" on an English device).
     */
    internal var currentLanguage = ""

    // La vista del fragmento; support-fragment 28 no trae requireView
    private fun requireView(): View = view!!


    companion object {
        /**
         * Takes no arguments because the fragment keeps no Bundle arguments.
         */
        fun newInstance(): PhraseDayFragment {
            return PhraseDayFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phrase_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The layout manager has to be set before the recycler can lay out any rows.
        requireView().findViewById<RecyclerView>(R.id.recycler_phrase_day).layoutManager = LinearLayoutManager(activity)

        var animation: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
        requireView().findViewById<RecyclerView>(R.id.recycler_phrase_day).layoutAnimation = animation

        // Attaches an empty adapter right away so the recycler has one before any data arrives.
        adapter = PhraseAdapter(requireActivity(), listPhrases, this, true)
        requireView().findViewById<RecyclerView>(R.id.recycler_phrase_day).adapter = adapter
        u =  Utils(requireActivity())

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            // Hides the offline warning first, so a retry that succeeds does not leave it on
            // screen.
            override fun onRefresh() {
                requireView().findViewById<RelativeLayout>(R.id.warning_phrase_day).visibility = View.INVISIBLE
                getPhraseDay()
            }
        })

        // Shows the spinner during the first load. Every path that ends a load sets isRefreshing
        // back to false.
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing = true
        }

        requireView().findViewById<RelativeLayout>(R.id.warning_phrase_day).visibility = View.INVISIBLE

        init()
    }


    /**
     * The language is read before getPhraseDay so that currentLanguage is set when the background
     * task starts.
     */
    private fun init() {
        currentLanguage = Locale.getDefault().displayLanguage.toLowerCase()
        Log.i(TAG, "IDIOMA: $currentLanguage")

        getPhraseDay()
        initAddInsterstitial()
    }

    private fun getPhraseDay() {

        if (c.isConnected(context)) {

            // Anko's doAsync runs the closure off the main thread, so the network setup does not
            // block the UI.
            doAsync(task = PhraseDayFragmentGetPhraseDayClosure(this))
        } else {
            toast(getString(R.string.not_access_internet))
            // Offline with an empty table: there is nothing to show, so the warning panel appears
            // and the spinner stops. Otherwise the stored phrase is shown.
            if (u.isTableEmpty(DBManager.PhraseDay.TABLE_NAME, requireActivity())) {
                requireView().findViewById<RelativeLayout>(R.id.warning_phrase_day).visibility = View.VISIBLE
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing = false
                }
            } else {
                var phrase = DAOPhraseDay(requireActivity()).getPhraseDay()
                loadPhrase(phrase)
            }
        }
    }

    public fun processDownload(language: String) {

        val apiService = ApiEndpointInterface.create()
        val call: Call<PhraseResponse> = apiService.getPhraseDay(language)

        // enqueue returns at once. Retrofit delivers these callbacks later on the Android main
        // thread, which is why they can touch views directly.
        call.enqueue(object : Callback<PhraseResponse> {

            override fun onResponse(call: Call<PhraseResponse>, response: Response<PhraseResponse>?) {
                // The user may have left the screen while the request ran
                if (view == null) return

                if (response != null) {

                    Log.d(TAG, response.message())

                    try {

                        // If the body or its phrases are null, the !! throws. The catch below then
                        // shows the error toast and stops the spinner. Any exception thrown from
                        // fillDataBase is handled the same way.
                        listPhrases = response.body()!!.phrases!!

                        fillDataBase(response.body()!!.phrases!!)

                        Log.i(TAG, "FRASE DEL DIA ************** : " + response.body()!!.phrases!!)

                    } catch (ex: Exception) {
                        Log.e(TAG, ex.toString())
                        toast("Ocurrió un error")
                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day) != null) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing = false
                        }
                    }
                }
            }

            override fun onFailure(call: Call<PhraseResponse>, t: Throwable) {
                Log.d(TAG, "ERROR: " + t.toString())
                // The failure is logged before this check, so it is recorded even if the user has
                // left the screen.
                if (view == null) return
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing = false
                }
                toast(getString(R.string.error_download))
            }
        })
    }

    /**
     * Inserts the downloaded phrases, then reads the day's phrase back from the database. That
     * stored row, not the raw response, is what gets shown.
     */
    private fun fillDataBase(listPhrases: ArrayList<Phrase>) {
        //Inserto en db local las nuevas frases obtenidas
        val index = DAOPhraseDay(requireActivity()).insertPhrasesDay(listPhrases)
        //leo de db la frase del dia
        val phrase = DAOPhraseDay(requireActivity()).getPhraseDay()
        // insertPhrase runs only when the bulk insert returned a positive index. The phrase is
        // loaded either way.
        if (index > 0) //si se logro insertar
        //inserto la frase del dia
            DAOPhraseDay(requireActivity()).insertPhrase(phrase)
        loadPhrase(phrase)
    }

    /**
     * Builds a new adapter each time instead of updating the old list, so the recycler always
     * holds exactly this one phrase.
     */
    private fun loadPhrase(p: Phrase) {

        Log.i(TAG, "LLEGAN ESTAS FARSES PARA CARGAR EN EL RECYCLER: " + p.phrase)

        // Looks up the favorite table so the item's favorite state matches the stored data when it
        // is drawn.
        p.isFav = DAOPhraseDay(requireActivity()).isFav(p)

        adapter = PhraseAdapter(requireActivity(), arrayListOf<Phrase>(p), this, true)
        requireView().findViewById<RecyclerView>(R.id.recycler_phrase_day).adapter = adapter

        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day) != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_recycler_phrase_day).isRefreshing = false
        }
    }


    override fun onClickFav(addFav: Boolean, p: Phrase) {

        // The ad appears only if it has finished loading. The favorite change below runs whether
        // or not the ad is shown.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }

        if (addFav){

            //si no es favorita la agrego
            var index = DAOPhraseDay(requireActivity()).insertPhraseFav(p)

            if (index > 0){ //si se logro insertar
                Log.d(TAG, "INGRESA A DB LOCAL: " + p.idPhrase)
                toast(getString(R.string.msg_success_add_fav))
            } else {
                toast(getString(R.string.msg_unsuccess_add_fav))
            }

        } else {

            requireActivity().database.use {

                // Anko replaces the {id} placeholder with p.idPhrase as text. delete returns the
                // number of rows removed, so 0 means no favorite row matched.
                var index = delete(DBManager.PhraseFav.TABLE_NAME,
                        "${DBManager.PhraseFav.COLUMN_ID} = {id}",
                        "id" to p.idPhrase.toString())

                if (index != 0){
                    //si se logro eliminar
                    toast(getString(R.string.msg_success_remove_fav))
                } else {
                    toast(getString(R.string.msg_unsuccess_remove_fav))
                }
            }

        }
    }

    /**
     * Creates and loads a fresh InterstitialAd each time it is called. An ad can be shown only
     * once, so onAdClosed calls this again to have a new one ready for the next favorite click.
     */
    private fun initAddInsterstitial() {
        MobileAds.initialize(requireActivity(), getString(R.string.ad_app_id))
        mInterstitialAd = InterstitialAd(requireActivity())
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"

        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {

            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdOpened() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {
                initAddInsterstitial()
            }
        }
    }
}
