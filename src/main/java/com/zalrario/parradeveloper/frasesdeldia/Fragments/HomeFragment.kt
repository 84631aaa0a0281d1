/*
 * Shows a list of phrases in a RecyclerView, filled either from a REST download or from a local
 * SQLite phrase table reached through the activity's database helper. onViewCreated builds the
 * list and pull-to-refresh, then init picks a source from connectivity and whether that table is
 * empty. A successful download stores new rows through fillDataBase, which ends in loadPhrases.
 * listPhrases is the shared state: download, search and random selection replace it, and each
 * refresh builds a new adapter around it. Favorite toggles arrive through onClickFav and write to
 * a separate favorites table.
 */
package com.zalrario.parradeveloper.frasesdeldia.Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import com.zalrario.parradeveloper.frasesdeldia.R
import com.zalrario.parradeveloper.frasesdeldia.Adapters.PhraseAdapter
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import com.zalrario.parradeveloper.frasesdeldia.DTO.PhraseResponse
import com.zalrario.parradeveloper.frasesdeldia.database
import com.zalrario.parradeveloper.frasesdeldia.Interface.OnItemClick
import com.zalrario.parradeveloper.frasesdeldia.Network.Connectivity
import com.zalrario.parradeveloper.frasesdeldia.Rest.ApiEndpointInterface
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.UnifiedNativeAd

import java.util.Locale

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator
import jp.wasabeef.recyclerview.animators.adapters.AnimationAdapter
import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter

import kotlinx.android.synthetic.main.fragment_phrase.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment(), OnItemClick {
    /**
     * Adding first looks the id up in the favorites table so an id is inserted at most once;
     * removing deletes by id and uses the deleted row count to choose the toast.
     */
    override fun onClickFav(addFav: Boolean, p: Phrase) {
        if(addFav) {
            activity!!.database.use {
                val mPhrase = select(DBManager.PhraseFav.TABLE_NAME)
                    .whereArgs("${DBManager.PhraseFav.COLUMN_ID} = {id}",
                        "id" to p.idPhrase.toString())
                    .exec(HomeFragmentOnClickFavMPhraseClosure)
                // An empty result means the phrase is not yet a favorite, so every field is copied
                // and COLUMN_FAV is set to Settings.FAV.
                if(mPhrase.isEmpty()){
                    Log.d(TAG, "INGRESA A DB LOCAL: ${p.idPhrase}")
                    insert(
                        DBManager.PhraseFav.TABLE_NAME,
                        DBManager.PhraseFav.COLUMN_ID to p.idPhrase,
                        DBManager.PhraseFav.COLUMN_PHRASE to p.phrase,
                        DBManager.PhraseFav.COLUMN_AUTHOR to p.author,
                        DBManager.PhraseFav.COLUMN_TAG to p.tag,
                        DBManager.PhraseFav.COLUMN_STATUS to p.status,
                        DBManager.PhraseFav.COLUMN_FAV to Settings.FAV)
                    Toast.makeText(activity, getString(R.string.msg_success_add_fav), Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(activity, getString(R.string.msg_unsuccess_add_fav), Toast.LENGTH_SHORT).show()
            }
        } else {
            activity!!.database.use {
                val numRowsDeleted = delete(DBManager.PhraseFav.TABLE_NAME,
                    "${DBManager.PhraseFav.COLUMN_ID} = {id}",
                    "id" to p.idPhrase.toString()
                )
                // Zero deleted rows means the id was not in the favorites table, for example when
                // it was already removed.
                if(numRowsDeleted != 0) {
                    Toast.makeText(activity, getString(R.string.msg_success_remove_fav), Toast.LENGTH_SHORT).show()
                    // Redraws the current rows without rebuilding the list; listPhrases itself is
                    // unchanged here.
                    alphaInAnimationAdapter!!.notifyDataSetChanged()
                } else
                    Toast.makeText(activity, getString(R.string.msg_unsuccess_remove_fav), Toast.LENGTH_SHORT).show()
            }
        }
        // Runs after either branch, on the same database, with the same flag and phrase.
        activity!!.database.use(HomeFragmentOnClickFavClosure(addFav, p))
    }

    lateinit var adLoader: AdLoader
    /**
     * Plain PhraseAdapter, replaced on every refresh by notifyChangeAdapter.
     */
    private var adapter : RecyclerView.Adapter<PhraseAdapter.ViewHolder>? = null
    /**
     * Animation wrapper actually set on the RecyclerView; onClickFav notifies this one.
     */
    internal var alphaInAnimationAdapter : AnimationAdapter? = null
    /**
     * Assigned in onViewCreated; init and getPhrases read it, so calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var u: Utils
    val TAG: String = this::class.java.simpleName
    /**
     * Starts empty; loadPhrases only queries the table while it is empty, so a list assigned
     * before that call is what gets shown.
     */
    private var listPhrases: List<Phrase> = ArrayList()
    var c: Connectivity = Connectivity()
    /**
     * Lowercased language name of the device locale, as named in that locale, e.g. "english" for
     * an English locale.
     */
    internal var currentLanguage: String = ""
    val mNativeAds = ArrayList<UnifiedNativeAd>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    )  = inflater.inflate(R.layout.fragment_phrase, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // use a linear layout manager
        recycler_phrases.layoutManager = LinearLayoutManager(activity)
        // Animates item insertions and removals, while the ScaleIn wrapper below animates rows as
        // they are bound.
        recycler_phrases.itemAnimator = SlideInLeftAnimator()

        // Set PhraseAdapter as the adapter for RecyclerView.
        adapter = PhraseAdapter(activity!!, listPhrases, this, false)
        // setFirstOnly(false) replays the 500 ms overshoot scale each time a row is bound, not
        // just on first appearance.
        alphaInAnimationAdapter = ScaleInAnimationAdapter(adapter)
        alphaInAnimationAdapter?.setInterpolator(OvershootInterpolator())
        alphaInAnimationAdapter?.setDuration(500)
        alphaInAnimationAdapter?.setFirstOnly(false)
        recycler_phrases.adapter = alphaInAnimationAdapter
        u = Utils(activity!!)

        swipe_recycler.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary)

        // A pull hides the warning and reruns getPhrases, which may download or fall back to local
        // rows.
        swipe_recycler.setOnRefreshListener { warning.visibility = View.INVISIBLE

            getPhrases()
        }

        warning.visibility = View.INVISIBLE

        currentLanguage =  Locale.getDefault().displayLanguage.toLowerCase()

        // Must run after u is assigned above, since init reads it.
        init()

    }

    /**
     * Offline with stored rows shows them; online, or offline with an empty table, goes to
     * getPhrases, which in the empty offline case shows the warning.
     */
    fun init(){
        if(!c.isConnected(context)){
            if(!u.isTableEmpty(DBManager.Phrase.TABLE_NAME, activity!!)) {
                loadPhrases()
            } else {
                getPhrases()
            }
        } else {
            getPhrases()
        }
    }

    private fun hasUpdatePhrases(): Boolean{
        return true
    }

    /**
     * Checks connectivity again; when online it hands the work to an anko background task given
     * this fragment, otherwise it toasts and falls back to local data.
     */
    private fun getPhrases() {
        if(c.isConnected(context)) {
            doAsync(task = HomeFragmentGetPhrasesClosure(this))
        } else {
            Toast.makeText(activity, getString(R.string.not_access_internet), Toast.LENGTH_SHORT).show()
            if(u.isTableEmpty(DBManager.Phrase.TABLE_NAME, activity!!)) {
                warning.visibility = View.VISIBLE
                // The synthetic view lookup yields null once the view is gone, so the spinner is
                // only stopped while it exists.
                if (swipe_recycler != null)
                    swipe_recycler.isRefreshing = false
            } else
                loadPhrases()
        }
    }

    /**
     * Process API REST GET
     */
    internal fun processDownload(language: String) {
        // A service is created on each call; enqueue is asynchronous and Retrofit delivers the
        // callbacks on the Android main thread.
        val apiService = ApiEndpointInterface.create()
        val call = apiService.getPhrase(language)

        call.enqueue(object : Callback<PhraseResponse> {
            override fun onResponse(call: Call<PhraseResponse>, response: Response<PhraseResponse>?) {
                // The fragment may have been detached while the request ran
                if (activity == null) return
                // A non-null response also covers HTTP error codes; a null body or phrase list
                // then throws inside the try and is handled there.
                if (response != null) {
                    Log.d(TAG, response.message())

                    try {
                        // Assigning the list before fillDataBase makes the later loadPhrases skip
                        // its query, so the full download is shown rather than the row-limited
                        // table contents.
                        listPhrases = response.body()!!.phrases!!
                        fillDataBase(response.body()!!.phrases!!)
                    }
                    catch (e: Exception) {
                        Log.e(TAG, e.toString())
                        Toast.makeText(activity, "Ocurrió un error", Toast.LENGTH_SHORT).show()
                        if (swipe_recycler != null)
                            swipe_recycler.isRefreshing = false
                    }
                }
            }

            // Logging comes before the detach check, so failures are recorded even after the
            // fragment has left its activity.
            override fun onFailure(call: Call<PhraseResponse>, t: Throwable) {
                // Log error here since request failed
                Log.d(TAG, "ERROR: $t")
                if (activity == null) return
                if(swipe_recycler != null)
                    swipe_recycler.isRefreshing = false
                Toast.makeText(activity, getString(R.string.error_download), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Each phrase gets its own use block; only ids missing from the phrase table are inserted and
     * existing rows stay as they are. The favorite flag comes from the favorites table, e.g. id 7
     * present there is inserted with FAV.
     */
    private fun fillDataBase(listPhrases: ArrayList<Phrase>){
        for (p in listPhrases) {
            activity!!.database.use {
                var phrase = select(DBManager.Phrase.TABLE_NAME)
                    .whereArgs("${DBManager.Phrase.COLUMN_ID} = {id}", "id" to p.idPhrase.toString())
                    .exec(HomeFragmentFillDataBasePhraseClosure)
                var phraseFav = select(DBManager.PhraseFav.TABLE_NAME)
                    .whereArgs("${DBManager.PhraseFav.COLUMN_ID} = {id}", "id" to p.idPhrase.toString())
                    .exec(HomeFragmentFillDataBasePhraseFavClosure)
                if (phrase.isEmpty()){
                    Log.d(TAG, "INGRESA A DB LOCAL: ${p.idPhrase}")
                    insert(
                        DBManager.Phrase.TABLE_NAME,
                        DBManager.Phrase.COLUMN_ID to p.idPhrase,
                        DBManager.Phrase.COLUMN_PHRASE to p.phrase,
                        DBManager.Phrase.COLUMN_AUTHOR to p.author,
                        DBManager.Phrase.COLUMN_TAG to p.tag,
                        DBManager.Phrase.COLUMN_STATUS to p.status,
                        DBManager.Phrase.COLUMN_FAV to (if(phraseFav.isEmpty()) Settings.NOT_FAV else Settings.FAV))
                }
            }
        }
        // Runs once, after every downloaded phrase has been checked.
        loadPhrases()
    }

    /**
     * Queries up to Settings.LIMIT_COUNT_ROWS rows only when the list is empty, but always
     * rebuilds the adapter and stops the spinner.
     */
    private fun loadPhrases(){
        activity!!.database.use {
            if(listPhrases.isEmpty()) {
                listPhrases = select(DBManager.Phrase.TABLE_NAME)
                    .limit(Settings.LIMIT_COUNT_ROWS)
                    .exec(HomeFragmentLoadPhrasesClosure)
            }
            notifyChangeAdapter()
            if(swipe_recycler != null)
                swipe_recycler.isRefreshing = false
        }
    }

    /**
     * The query is bound as an argument wrapped in %, so "abc" becomes "%abc%"; the literal text
     * "null" becomes "%%". No row limit applies here.
     */
    fun loadSearchPhrase(query: String){
        activity!!.database.use {
            listPhrases = select(DBManager.Phrase.TABLE_NAME)
                .whereSimple("${DBManager.PhraseFav.COLUMN_PHRASE} LIKE ?", "%${if (query == "null") "" else query}%").exec(HomeFragmentLoadSearchPhraseClosure)
            notifyChangeAdapter()
            if(swipe_recycler != null)
                swipe_recycler.isRefreshing = false
        }
    }

    /**
     * Replaces the list unconditionally with up to Settings.LIMIT_COUNT_ROWS rows ordered by
     * Settings.RANDOM.
     */
    fun setRandomPhrases(){
        activity!!.database.use {
            listPhrases = select(DBManager.Phrase.TABLE_NAME)
                .limit(Settings.LIMIT_COUNT_ROWS)
                .orderBy(Settings.RANDOM)
                .exec(HomeFragmentSetRandomPhrasesClosure)
            notifyChangeAdapter()
            if(swipe_recycler != null)
                swipe_recycler.isRefreshing = false
        }
    }

    /**
     * PhraseAdapter takes the list at construction, so a change is shown by building a new adapter
     * and wrapper with the same settings as onViewCreated; rows animate in again.
     */
    private fun notifyChangeAdapter(){
        adapter = PhraseAdapter(activity!!, listPhrases, this, false)
        alphaInAnimationAdapter = ScaleInAnimationAdapter(adapter)
        alphaInAnimationAdapter?.setInterpolator(OvershootInterpolator())
        alphaInAnimationAdapter?.setDuration(500)
        alphaInAnimationAdapter?.setFirstOnly(false)
        recycler_phrases.adapter = alphaInAnimationAdapter
    }

    companion object {

        /**
         * Returns a fragment with no arguments bundle; all setup happens in onViewCreated.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }


    }

}
