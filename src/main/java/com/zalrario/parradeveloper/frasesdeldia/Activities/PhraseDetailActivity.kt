/*
 * Shows one phrase on a card so the user can change its background and then save or share the
 * card. The phrase arrives through the launching intent's extras, and fillCard draws it before
 * init builds the background list and loads the ads. Picking a background calls back into onClick.
 * The first drawable opens a gallery or camera chooser whose result returns through
 * onActivityResult, and every other drawable is applied directly. A camera photo leaves a file on
 * the device, and deleteTemporalImageCap removes it on the next background pick and in onDestroy.
 */
package com.zalrario.parradeveloper.frasesdeldia.Activities

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast

import com.zalrario.parradeveloper.frasesdeldia.Adapters.BackgroundAdapter
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import com.zalrario.parradeveloper.frasesdeldia.Interface.setBackground
import com.zalrario.parradeveloper.frasesdeldia.R
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.io.File

import kotlinx.android.synthetic.main.activity_phrase_detail.*

import org.jetbrains.anko.alert

class PhraseDetailActivity : AppCompatActivity(), setBackground  {

    /**
     * Banner view taken from the layout's adView in initAdds, so it is only usable after init has
     * run.
     */
    lateinit var mAdView : AdView
    private lateinit var mInterstitialAd:InterstitialAd
    val TAG = this::class.java.simpleName
    /**
     * Starts as an empty Phrase and is replaced in onCreate when the intent carries extras.
     */
    private var mPhrase: Phrase = Phrase()
    private lateinit var adapter: RecyclerView.Adapter<BackgroundAdapter.ViewHolder>
    /**
     * Glide options with no disk cache and skipMemoryCache, so each gallery or camera image is
     * decoded fresh into img_background instead of coming from an earlier load.
     */
    private lateinit var optionsImageCamera: RequestOptions
    /**
     * Built during construction with the activity itself as its argument.
     */
    var u = Utils(this)
    /**
     * File system path of the last camera photo, read from the MediaStore in processCapturedPhoto
     * and used by deleteTemporalImageCap.
     */
    var temporalFileCapture: String? = null
    /**
     * Content URI, as a string, of the MediaStore row the camera writes into, set just before the
     * camera is launched and kept in the saved state while the camera is in front.
     */
    var temporalImageCapture: String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrase_detail)
        temporalImageCapture = savedInstanceState?.getString("temporalImageCapture")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title= getString(R.string.activity_edit_phrase)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val extras = intent.extras
        if (extras != null){
            // If extras exist, they must hold a Phrase under Settings.PHRASE, because a missing
            // entry gives null and the cast to the non-null Phrase type throws.
            mPhrase = extras.getSerializable(Settings.PHRASE) as Phrase
        }

        optionsImageCamera = RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)

        createPhrase.setOnClickListener { showAlertCreatePhrase() }

        // fillCard runs first because it only needs mPhrase, which is set just above, while init
        // wires the adapter and the ads.
        fillCard()
        init()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("temporalImageCapture", temporalImageCapture)
    }

    private fun init(){
        //Inicializamos sistema de anuncios
        initAdds()
        // Order matters: background00 is the entry that onClick treats as pick an image from the
        // device, and the other nine are applied as they are.
        val images = listOf(R.drawable.background00, R.drawable.background01, R.drawable.background02, R.drawable.background03, R.drawable.background04, R.drawable.background05, R.drawable.background06, R.drawable.background07, R.drawable.background08, R.drawable.background09)
        // Horizontal and not reversed, so the backgrounds scroll left to right in list order.
        recycler_background.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom)
        recycler_background.setLayoutAnimation(animationController);
        // The activity is passed both as the first and as the last argument, and since it
        // implements setBackground, taps on items reach onClick with a drawable id.
        adapter = BackgroundAdapter(this,images, this)
        recycler_background.adapter = adapter
    }

    /**
     * Hides the options and favourite buttons on this screen and wraps the text in the quote
     * strings, for example phrase Hola becomes openQuotes + Hola + closeQuotes.
     */
    private fun fillCard(){
        btn_options_phrase.visibility = View.GONE
        btn_fav.visibility = View.GONE
        phrase.text = getString(R.string.openQuotes) + mPhrase.phrase + getString(R.string.closeQuotes)
        tagPhrase.text = mPhrase.tag
        autor.text = mPhrase.author
    }

    /**
     * Shows the dialog built by PhraseDetailActivityShowAlertCreatePhraseClosure: three fields
     * filled with the card's phrase, author and tag, and an OK that writes them back on the card.
     */
    private fun showAlertCreatePhrase(){
        alert(getString(R.string.title_create_phrase), init = PhraseDetailActivityShowAlertCreatePhraseClosure(this)).show()
    }

    /**
     * The previous camera photo is deleted first, so at most one temporary capture exists while
     * the user switches backgrounds.
     */
    override fun onClick(background: Int) {
        deleteTemporalImageCap()
        if (background == R.drawable.background00){
            // The chooser opens only when u.hasAllPermission returns true, and otherwise
            // u.showAlertRequestPermission is called instead.
            if (u.hasAllPermission(this)) {
                val items = arrayOf(getString(R.string.gallery), getString(R.string.camera))

                val dialog = AlertDialog.Builder(this)
                        .setTitle(getString(R.string.select_background_from))
                        .setItems(items, { _, which ->

                            val itemSelected = items[which]

                            // Matches on the label text that was tapped, so the branches compare
                            // against the same getString values used to build items.
                            when (itemSelected) {
                                getString(R.string.gallery) -> launchGallery()
                                getString(R.string.camera) -> launchCamera()
                                else -> Log.i(TAG, "NO SELECCIONO NADA")
                            }

                        })
                dialog.show()
            }else {
                u.showAlertRequestPermission()
            }
        } else {
            //Cargo Fondo de la tarjeta
            img_background.setImageResource(background)
        }
    }

    /**
     * Inserts an empty image row into external MediaStore storage to get a content URI, which is
     * handed to the camera as EXTRA_OUTPUT so the photo is written there.
     */
    private fun launchCamera(){
        val values = ContentValues(1)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        val fileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Only when some app can handle the capture intent is the URI saved and the camera
        // started, and otherwise the row is deleted.
        if (intent.resolveActivity(packageManager) != null) {
            temporalImageCapture = fileUri.toString()
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            // The read and write URI grants let the camera app write into the MediaStore row.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, Settings.TAKE_PHOTO_REQUEST)
        } else {
            contentResolver.delete(fileUri, null, null)
        }
    }

    private fun launchGallery(){
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, Settings.REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only successful results are handled here, and cancelled or failed ones go to the
        // superclass, after a cancelled camera's empty row is deleted.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Settings.REQUEST_SELECT_IMAGE_IN_ALBUM) {
                if (data != null) {
                    // The returned content URI is loaded straight into the card background.
                    Glide.with(this).load(data.data).apply(optionsImageCamera).into(img_background)
                } else {
                    Log.e(TAG, "OCURRIO UN ERROR AL OBTENER IMAGEN DE GALERIA")
                    val toast = Toast.makeText(this, getString(R.string.error_capture_image), Toast.LENGTH_SHORT)
                    toast.show()
                }
            } else if (requestCode == Settings.TAKE_PHOTO_REQUEST){
                // When the photo is accepted, processCapturedPhoto reads it back through
                // temporalImageCapture, not through data, which cameras often leave null.
                if (temporalImageCapture != null) {
                    processCapturedPhoto()
                } else {
                    Log.e(TAG, "OCURRIO UN ERROR AL OBTENER LA FOTO")
                    val toast = Toast.makeText(this, getString(R.string.error_capture_image), Toast.LENGTH_SHORT)
                    toast.show()
                }
            }else{
                Log.i(TAG, "ACTIVITY RESULT VACIO")
            }
        }else{
            if (requestCode == Settings.TAKE_PHOTO_REQUEST && temporalImageCapture != null)
                contentResolver.delete(Uri.parse(temporalImageCapture), null, null)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Queries the DATA column of the row created in launchCamera to find the file path, keeps that
     * path in temporalFileCapture for later deletion, and loads the file into the card.
     */
    private fun processCapturedPhoto() {
        val cursor = contentResolver.query(Uri.parse(temporalImageCapture),
                Array(1) {android.provider.MediaStore.Images.ImageColumns.DATA},
                null, null, null)
        cursor.moveToFirst()
        temporalFileCapture = cursor.getString(0)
        cursor.close()
        val uri =  Uri.fromFile(File(temporalFileCapture))
        Glide.with(this).load(uri.path).apply(optionsImageCamera).into(img_background)
    }

    /**
     * Does nothing until a camera photo has been processed. The path is never cleared afterwards,
     * so later calls find no file and take the logging branch.
     */
    private fun deleteTemporalImageCap(){
        if (temporalFileCapture != null) {
            try {
                if (u.hasAllPermission(this)) {
                    val filename= File(temporalFileCapture)
                    if (filename.exists()){
                        filename.deleteRecursively()
                        // The scanner broadcast tells the media index that the file at this path
                        // changed, so the removed photo is rescanned.
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(filename)))
                        Log.i(TAG, "SE ELIMINO IMAGEN TEMPORAL")
                    }else{
                        Log.e(TAG, "NO EXISTE IMAGEN CAPTURADA DE LA CAMARA PARA BORRAR")
                    }
                }else {
                    u.showAlertRequestPermission()
                }
            }catch (ex: Exception){
                Log.e(TAG, "ERROR AL ELIMINAR ARCHIVO TEMPORAL: $ex")
            }
        }
    }

    //Menu items del action bar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_phrase, menu)
        return true
    }

    /**
     * Save and share both pass the card view to u only when u.hasAllPermission returns true, and
     * both report the item as handled either way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save_edit -> {
                if (u.hasAllPermission(this)) {
                    u.savePhrase(card, this)
                }else {
                    u.showAlertRequestPermission()
                }
                true
            }
            R.id.action_share -> {
                if (u.hasAllPermission(this)) {
                    u.sharePhrase(card, this)
                }else {
                    u.showAlertRequestPermission()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "SE DESTRUYE ACTIVIDAD DE EDICION DE FRASE")
        // Removes the temporary camera file before the activity goes away.
        deleteTemporalImageCap()
        super.onDestroy()
    }

    //Inicializa Ads
    private fun initAdds(){
        val bannerView: AdView = AdView(this)
        bannerView.adSize = AdSize.FULL_BANNER
        bannerView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
        mAdView = adView
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        MobileAds.initialize(this, getString(R.string.ad_app_id))
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId="YOUR_INTERSTITIAL_AD_UNIT_ID"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        initAddInsterstitial()
        // When the banner closes, init runs again, which rebuilds the background list and repeats
        // this whole ad setup.
        mAdView.adListener = object: AdListener(){
            override fun onAdLoaded() {

            }

            override fun onAdFailedToLoad(p0: Int) {

            }

            override fun onAdOpened() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {
                init()
            }
        }
    }

    private fun initAddInsterstitial(){
        mInterstitialAd.adListener = object: AdListener(){
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(p0: Int) {
            }

            override fun onAdOpened() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {
                // Closing the interstitial ends the activity.
                finish()
            }
        }
    }
}
