/*
 * Binds a possibly null list of Phrase objects to card views in a RecyclerView, showing the quoted
 * text, author, tag, a background image, a lock overlay and a favourite heart. Each ViewHolder
 * inflates its popup menu once when it is created. onBindViewHolder sets new click listeners on
 * every bind, so a recycled holder always acts on the phrase it was last bound to. Favourite taps
 * change the Phrase in place and report it through the OnItemClick callback, while the menu's
 * copy, save and share actions go to a Utils instance. Tapping the card or choosing edit goes
 * through editPhrase, which opens the detail screen only for unlocked phrases.
 */
package com.zalrario.parradeveloper.frasesdeldia.Adapters

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import com.zalrario.parradeveloper.frasesdeldia.Activities.PhraseDetailActivity
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import com.zalrario.parradeveloper.frasesdeldia.Interface.OnItemClick
import com.zalrario.parradeveloper.frasesdeldia.R
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.alert

class PhraseAdapter(
        private val activity: Activity,
        private val listPhrases: List<Phrase>?,
        private val callback: OnItemClick,
        private val isPhraseDay: Boolean) : RecyclerView.Adapter<PhraseAdapter.ViewHolder>() {

    /**
     * Built from the same activity and used for copying, permission checks, saving, sharing and
     * the permission request alert.
     */
    var u: Utils = Utils(activity)

    /**
     * Background image address used by every row. Each holder's init writes it from isPhraseDay,
     * which is fixed for the adapter, so every holder writes the same value before any bind reads
     * it.
     */
    var URL: String? = ""
    val TAG = javaClass.simpleName


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var phrase: TextView = itemView.findViewById(R.id.phrase)
        var autor: TextView = itemView.findViewById(R.id.autor)
        var tag: TextView = itemView.findViewById(R.id.tag)
        var imgAutor: CircleImageView = itemView.findViewById(R.id.img_autor)
        var imgBackground: ImageView = itemView.findViewById(R.id.img_background)
        var card: CardView = itemView.findViewById(R.id.card)
        var btnOptionsPhrase: ImageView = itemView.findViewById(R.id.btn_options_phrase)
        var btnFav: ImageView = itemView.findViewById(R.id.btn_fav)
        var imgBackgroundLocked: ImageView = itemView.findViewById(R.id.img_background_locked)

        val mTextPaint = Paint()
        val canvas = Canvas()
        /**
         * Centre-cropped and skipping both the disk and memory caches, so every bind fetches the
         * background again from URL.
         */
        var optionsImageBcaground = RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)

        /**
         * Anchored to the options button and reused for every phrase this holder shows;
         * onBindViewHolder replaces its item listener on each bind.
         */
        val popupMenu: PopupMenu = PopupMenu(activity, btnOptionsPhrase)


        init {
            popupMenu.inflate(R.menu.options_card_phrase)
            URL = if(isPhraseDay){
                Settings.URL_BACKGROUND_PHRASE_DAY
            }else{
                Settings.URL_BACKGROUND
            }


            // Forzar que el menu muestre los iconos mediante reflexion
            btnOptionsPhrase.setOnClickListener {

                // Reads PopupMenu's private mPopup field by reflection and calls
                // setForceShowIcon(true) on it. If either lookup throws, the stack trace is
                // printed and the finally block still shows the menu, just without forced icons.
                try {
                    val popup = PopupMenu::class.java.getDeclaredField("mPopup")
                    popup.isAccessible = true
                    val menu = popup.get(popupMenu)
                    menu.javaClass
                            .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                            .invoke(menu, true)

                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    popupMenu.show()
                }
            }
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        var v = LayoutInflater.from(viewGroup.context).inflate(R.layout.card_phrase_adapter, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // getItemCount returns 0 when the list is null, so a bind is only requested while a list
        // exists.
        val phrase = listPhrases!![position]

        // The opening and closing quote marks come from string resources; the copy action builds
        // the same wrapped string again.
        viewHolder.phrase.text = activity.getString(R.string.openQuotes) + phrase.phrase + activity.getString(R.string.closeQuotes)
        viewHolder.autor.text = phrase.author
        viewHolder.tag.text = phrase.tag

        // Cargar imagen de fondo
        Glide.with(activity.applicationContext)
                .load(URL)
                .apply(viewHolder.optionsImageBcaground)
                .into(viewHolder.imgBackground)

        // Both branches set visibility explicitly because holders are recycled. Otherwise a locked
        // phrase's overlay could stay on an unlocked phrase later bound to the same holder.
        if(phrase.isLocked){
            viewHolder.imgBackgroundLocked.visibility = View.VISIBLE
        }else{
            viewHolder.imgBackgroundLocked.visibility = View.GONE
        }

        // The heart icon and tint are reset on every bind for the same recycling reason as the
        // lock overlay.
        if(phrase.isFav == Settings.FAV){
            viewHolder.btnFav.setImageResource(R.drawable.ic_heart_grey600_36dp)
            viewHolder.btnFav.setColorFilter(ContextCompat.getColor(activity, R.color.heartRed))
        }else{
            viewHolder.btnFav.setImageResource(R.drawable.ic_heart_outline_white_36dp)
            viewHolder.btnFav.setColorFilter(ContextCompat.getColor(activity, R.color.white))
        }


        // Flips the state this bind's phrase holds. For example, a phrase at Settings.FAV gets the
        // white outline icon, is set to Settings.NOT_FAV, and is passed as onClickFav(false,
        // phrase). The reverse path passes true.
        viewHolder.btnFav.setOnClickListener {
            Log.d(TAG, "Phrase is fav?: ${phrase.isFav}")
            if(phrase.isFav == Settings.FAV){
                Log.d(TAG, "ES FAVORITA")
                viewHolder.btnFav.setImageResource(R.drawable.ic_heart_outline_white_36dp)
                viewHolder.btnFav.setColorFilter(ContextCompat.getColor(activity, R.color.white))
                phrase.isFav = Settings.NOT_FAV
                // Devolvemos la frase mediante el callback
                callback.onClickFav(false, phrase)

            }else{
                Log.d(TAG, "NO ES FAVORITA")
                viewHolder.btnFav.setImageResource(R.drawable.ic_heart_grey600_36dp)
                viewHolder.btnFav.setColorFilter(ContextCompat.getColor(activity, R.color.heartRed))
                phrase.isFav = Settings.FAV
                callback.onClickFav(true, phrase)
            }

        }


        // Returns true for the four handled items and false for any other item id, leaving it
        // unconsumed.
        viewHolder.popupMenu.setOnMenuItemClickListener { item ->
            when(item.itemId){
                R.id.copy -> {
                    u.copyPhrase(activity.getString(R.string.openQuotes) + phrase.phrase + activity.getString(R.string.closeQuotes), activity)
                    true
                }

                R.id.edit -> {
                    editPhrase(phrase, viewHolder.card)
                    true
                }


                R.id.save -> {
                    // Comprobar permisos y, si faltan, pedirlos
                    if(u.hasAllPermission(activity)){
                        // The options and favourite buttons are hidden only while savePhrase
                        // receives the card and are shown again right after. Without all
                        // permissions, the request alert is shown instead.
                        viewHolder.btnOptionsPhrase.visibility = View.GONE
                        viewHolder.btnFav.visibility = View.GONE
                        u.savePhrase(viewHolder.card, activity)
                        viewHolder.btnOptionsPhrase.visibility = View.VISIBLE
                        viewHolder.btnFav.visibility = View.VISIBLE
                    }else{
                        u.showAlertRequestPermission()
                    }

                    true
                }

                R.id.share -> {
                    if(u.hasAllPermission(activity)){
                        // Same hide, call and restore sequence as save, but the card is handed to
                        // sharePhrase.
                        viewHolder.btnOptionsPhrase.visibility = View.GONE
                        viewHolder.btnFav.visibility = View.GONE
                        u.sharePhrase(viewHolder.card, activity)
                        viewHolder.btnOptionsPhrase.visibility = View.VISIBLE
                        viewHolder.btnFav.visibility = View.VISIBLE
                    }else{
                        u.showAlertRequestPermission()
                    }

                    true
                }

                else -> false



            }
        }


        // Buscar en web por el autor
        viewHolder.imgAutor.setOnClickListener {
            // Starts a web search with the author's name as the query text.
            val intent = Intent(Intent.ACTION_WEB_SEARCH)
            intent.putExtra(SearchManager.QUERY, phrase.author)
            activity.startActivity(intent)
        }



        // A tap on the card behaves the same as the edit menu item.
        viewHolder.card.setOnClickListener {
            editPhrase(phrase, viewHolder.card)
        }

    }

    // Abrir frase
    private fun editPhrase(phrase: Phrase, elemento: CardView) {
        // The phrase travels as an intent extra under Settings.PHRASE. The card is the shared
        // element of the transition, under the name "CardPhrase".
        val i = Intent(activity, PhraseDetailActivity::class.java)
        i.putExtra(Settings.PHRASE, phrase)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, elemento, "CardPhrase")


        // Only unlocked phrases start PhraseDetailActivity. Locked ones get an Anko alert, and
        // neither of its buttons starts the activity.
        if(!phrase.isLocked) {
            activity.startActivity(i, options.toBundle())
        }else{
            activity.alert(activity.getString(R.string.msg_phrase_locked), activity.getString(R.string.title_phrase_locked)) {

                positiveButton(activity.getString(R.string.accept_unlock_phrase)) {
                }

                negativeButton(activity.getString(R.string.cancel_unlock_phrase)) {

                }
            }.show()
        }

    }


    /**
     * Reports zero rows when the list is null.
     */
    override fun getItemCount(): Int = listPhrases?.size ?: 0

}
