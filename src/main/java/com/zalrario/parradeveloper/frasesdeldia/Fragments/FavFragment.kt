/*
 * Shows the favourite phrases kept in a local SQLite table, using Anko queries. onViewCreated sets
 * up the list and pull-to-refresh, then calls init. init checks whether the favourites table is
 * empty and always reloads it through loadPhrases, which swaps in a freshly built adapter. When a
 * phrase is un-favourited, onClickFav deletes its row from the favourites table and reloads the
 * list. For both adding and removing, it also rewrites the fav flag in the main phrase table. `u`
 * is set in onViewCreated, so init cannot run any earlier.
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

import com.zalrario.parradeveloper.frasesdeldia.Adapters.PhraseAdapter
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DB.DBManager
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import com.zalrario.parradeveloper.frasesdeldia.R
import com.zalrario.parradeveloper.frasesdeldia.database
import com.zalrario.parradeveloper.frasesdeldia.Interface.OnItemClick
import com.zalrario.parradeveloper.frasesdeldia.Network.Connectivity
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils

import java.util.ArrayList

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator
import jp.wasabeef.recyclerview.animators.adapters.AnimationAdapter
import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter

import kotlinx.android.synthetic.main.fragment_phrase.view.*

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class FavFragment : Fragment(), OnItemClick {

    val TAG = javaClass.simpleName
    /**
     * Replaced by each load, never changed in place, so the adapter has to be rebuilt to see new
     * rows.
     */
    private var listPhrases: List<Phrase> = ArrayList<Phrase>()
    private var adapter: RecyclerView.Adapter<PhraseAdapter.ViewHolder>? = null
    private var alphaInAnimationAdapter: AnimationAdapter? = null
    /**
     * Assigned in onViewCreated before the first init call. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var u: Utils
    var c = Connectivity()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phrase, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.recycler_phrases.layoutManager = LinearLayoutManager(activity)
        view.recycler_phrases.itemAnimator = SlideInLeftAnimator()

        // Starts with the empty list. Rows appear only once loadPhrases replaces this adapter.
        adapter = PhraseAdapter(activity, listPhrases, this, false)
        alphaInAnimationAdapter = ScaleInAnimationAdapter(adapter)
        alphaInAnimationAdapter!!.setInterpolator(OvershootInterpolator())
        alphaInAnimationAdapter!!.setDuration(500)
        // With firstOnly false, items animate every time they are bound, not just on their first
        // appearance.
        alphaInAnimationAdapter!!.setFirstOnly(false)
        view.recycler_phrases.adapter = alphaInAnimationAdapter

        u = Utils(activity)
        view.swipe_recycler.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary)
        // A pull gesture reruns the full empty check and reload.
        view.swipe_recycler.setOnRefreshListener { init() }

        init()

    }


    companion object {

        fun newInstance(): FavFragment{
            return FavFragment()
        }
    }

    private fun init() {

        // Hidden first, so a reload that finds rows clears an earlier empty-state warning.
        view.warning.visibility = View.INVISIBLE

        // Even when the table is empty, the code goes on to loadPhrases. This clears the list down
        // to zero items after the last favourite is removed.
        if (u.isTableEmpty(DBManager.PhraseFav.TABLE_NAME, activity)) {
            Log.i(TAG, "No existen frases favoritas")
            view.warning.visibility = View.VISIBLE

            if (view.swipe_recycler != null)
                view.swipe_recycler.isRefreshing = false

            Toast.makeText(activity, getString(R.string.no_phrases_fav), Toast.LENGTH_SHORT).show()
        }

        loadPhrases()
    }

    private fun loadPhrases() {
        activity.database.use {
            // Every row of the favourites table becomes one Phrase, built through its positional
            // constructor.
            listPhrases = select(DBManager.PhraseFav.TABLE_NAME)
                    .exec { parseList(classParser<Phrase>()) }

            notifyChangeAdapter()

            // The check guards against a layout without the refresh view, so that the spinner is
            // stopped only when the view exists.
            if (view.swipe_recycler != null)
                view.swipe_recycler.isRefreshing = false
        }
    }

    override fun onClickFav(addFav: Boolean, p: Phrase) {

        // Only removal touches the favourites table here. Adding writes only the flag below.
        if (!addFav) {
            activity.database.use {
                // delete returns the number of rows removed, so 0 means no favourite had that id.
                val id = delete(DBManager.PhraseFav.TABLE_NAME, DBManager.PhraseFav.COLUMN_ID + " = {id}", "id" to p.idPhrase.toString())

                if (id != 0)
                    Toast.makeText(activity, getString(R.string.msg_success_remove_fav), Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(activity, getString(R.string.msg_unsuccess_remove_fav), Toast.LENGTH_SHORT).show()

                // Reloads the list so the removed phrase disappears from the screen.
                init()
            }
        }

        activity.database.use {
            // Runs for both cases and sets the main table's flag to Settings.FAV or
            // Settings.NOT_FAV to match addFav.
            update(DBManager.Phrase.TABLE_NAME, DBManager.Phrase.COLUMN_FAV to (if(addFav) Settings.FAV else Settings.NOT_FAV))
                    .whereArgs("id = {id}", DBManager.Phrase.COLUMN_ID to p.idPhrase.toString())
                    .exec()
        }
    }

    /**
     * Builds a new adapter and animation wrapper around the current listPhrases rather than
     * notifying the old one, which still holds the previous list.
     */
    private fun notifyChangeAdapter() {

        adapter = PhraseAdapter(activity, listPhrases, this, false)
        alphaInAnimationAdapter = ScaleInAnimationAdapter(adapter)
        alphaInAnimationAdapter!!.setInterpolator(OvershootInterpolator())
        alphaInAnimationAdapter!!.setDuration(500)
        alphaInAnimationAdapter!!.setFirstOnly(false)
        view.recycler_phrases.adapter = alphaInAnimationAdapter
    }
}
