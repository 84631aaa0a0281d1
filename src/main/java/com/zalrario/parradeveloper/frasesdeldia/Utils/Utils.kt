/*
 * Helpers for an activity screen: checking runtime permissions, swapping fragments into
 * R.id.container, turning a CardView into a MediaStore image to save or share, copying text,
 * checking whether a database table has rows, tinting drawables and creating a folder on external
 * storage. The fragment methods cast the constructor's context to AppCompatActivity, while the
 * other methods act on an Activity passed in per call. The save and share methods turn the card's
 * drawing cache on only for the call and always turn it off in finally.
 */
package com.zalrario.parradeveloper.frasesdeldia.Utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.annotation.ColorInt
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.util.Log
import android.widget.Toast
import com.zalrario.parradeveloper.frasesdeldia.Config.Settings
import com.zalrario.parradeveloper.frasesdeldia.DTO.Phrase
import com.zalrario.parradeveloper.frasesdeldia.MainActivity
import com.zalrario.parradeveloper.frasesdeldia.R
import com.zalrario.parradeveloper.frasesdeldia.database
import org.jetbrains.anko.alert
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.startActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Random

class Utils(myContext: Context) : AppCompatActivity() {

    internal var myContext: Context = myContext
    private val penddingPermissionList = ArrayList<String>()
    /**
     * Nullable, but hasAllPermission dereferences it with !!, so a null list makes that call
     * throw.
     */
    var listPermission: Array<String>? = Settings.PERMISSION_LIST // Lista de permisos actual

    /**
     * Below API 23 it returns true without checking, because permissions are granted at install
     * there. Otherwise it stops at the first permission that is not granted. An empty list returns
     * true.
     */
    fun hasAllPermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (i in listPermission!!.indices) {
                if (ContextCompat.checkSelfPermission(activity,
                                listPermission!![i]) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Replaces the current fragment and records the swap on the back stack, so Back restores the
     * previous one. Throws ClassCastException if myContext is not an AppCompatActivity.
     */
    fun openFragment(fragment: Fragment) {
        val transaction = (myContext as AppCompatActivity).supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)

        transaction.commit()
    }
    // Transaction con parametros
    fun openFragmentWithExtras(fragment: Fragment, args: Bundle) {
        // Arguments are set before the commit, while the fragment is not yet attached.
        fragment.arguments = args
        val transaction = (myContext as AppCompatActivity).supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
    fun showAlertRequestPermission() {
        // alerta que se muestra si faltan permisos; "si" vuelve a abrir MainActivity
        myContext.alert(myContext.getString(R.string.msg_request_permission), myContext.getString(R.string.txt_warning)) {
            positiveButton(android.R.string.yes) {
                myContext.startActivity<MainActivity>()
            }
            // The negative button only dismisses the dialog.
            negativeButton(android.R.string.no) {
            }
        }.show()
    }
    fun savePhrase(c: CardView, activity: Activity) {
        try {
            // The cache makes the card's current rendering available as a bitmap for insertImage.
            c.isDrawingCacheEnabled = true
            c.buildDrawingCache()
            val bm = c.drawingCache
            // insertImage returns the new image's content URI as a string, titled by getTimestamp
            // so repeated saves get distinct titles. A null result makes Uri.parse throw, which
            // leads to the error toast.
            val pathofBmp = MediaStore.Images.Media.insertImage(activity.contentResolver,
                    bm, getTimestamp(), null)
            val uri = Uri.parse(pathofBmp)
            Log.i(TAG, "uri: " + uri)
            Snackbar.make(c, activity.getString(R.string.save_img_succes), Snackbar.LENGTH_LONG)
                    .setAction(activity.getString(R.string.open)) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.setDataAndType(Uri.parse(pathofBmp), "image/*")
                        activity.startActivity(intent)
                    }
                    .show()
        } catch (ex: Exception) {
            Log.e(TAG, "ERROR: " + ex)
            Toast.makeText(activity, activity.getString(R.string.error_save_phrase), Toast.LENGTH_SHORT).show()
        } finally {
            c.isDrawingCacheEnabled = false
        }

    }

    fun sharePhrase(c: CardView, activity: Activity) {
        try {
            c.isDrawingCacheEnabled = true
            c.buildDrawingCache()
            val bm = c.drawingCache
            // Each share inserts another MediaStore image, always with the same fixed title.
            val pathofBmp = MediaStore.Images.Media.insertImage(activity.contentResolver,
                    bm, "title", null)
            val uri = Uri.parse(pathofBmp)
            Log.i(TAG, "uri: " + uri)
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "image/jpg"
            // The image goes out as a stream URI, and the chooser lets the user pick the receiving
            // app.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity(Intent.createChooser(shareIntent, "Share"))
        } catch (ex: Exception) {
            Log.e(TAG, "ERROR: " + ex)
            Toast.makeText(activity, activity.getString(R.string.error_shared_phrase), Toast.LENGTH_SHORT).show()
        } finally {
            c.isDrawingCacheEnabled = false
        }

    }

    fun copyPhrase(phrase: String, activity: Activity) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is empty; only the phrase text is placed on the clipboard.
        val clip = ClipData.newPlainText("", phrase)
        clipboard.primaryClip = clip
        Toast.makeText(activity, activity.getString(R.string.successCopy), Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds 17 date-time digits, then an underscore and five random digits. Each digit is 0 to 8
     * because nextInt(9) excludes 9, giving something like <17 digits>_40817.
     */
    fun getTimestamp(): String {
        var timestamp = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(Date())
        val r = Random()
        var v = ""
        while (v.length < 5) {
            val n = r.nextInt(9)
            v += n.toString()
        }
        timestamp = "${timestamp}_$v"
        Log.i(TAG, timestamp)
        return timestamp
    }
    fun clickSharedPhrase(c: CardView, activity: Activity){
        try {
            val send =  File(activity.externalCacheDir,"logicchip.png")
        } catch (e: Exception) {
        e.printStackTrace()
        }
    }


    /**
     * Loads every row of the table through the app's database helper. classParser maps each row
     * onto Phrase's constructor, so the table's columns must match its parameters. It returns true
     * only when no rows come back.
     */
    fun isTableEmpty(table: String, activity: Activity): Boolean {
        var isEmpty = false
        val phrases = activity.database.use {
            select(table)
                    .exec {
                        this.parseList(classParser<Phrase>())
                    }
        }

        if (phrases.isEmpty()) {
            isEmpty = true
        }
        return isEmpty
    }

    fun setTint(drawable: Drawable, @ColorInt color: Int): Drawable {
        // Callers must use the returned wrapper, not the original drawable, for the tint to show
        // on older API levels.
        val newDrawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(newDrawable, color)

        return newDrawable
    }


    fun validateFolder(dataf: String): Boolean {
        var isCreated = true
        // mkdir creates only the last folder, so a dataf whose parent folders are missing returns
        // false. An existing folder returns true.
        val folder = File(Environment.getExternalStorageDirectory().toString() + "/" + dataf)

        var success = true
        if (!folder.exists()) {
            success = folder.mkdir()
        }
        if (!success) {
            isCreated = false
            Log.i(TAG, "No pudo ser creada la carpeta")
        }
        return isCreated
    }

    companion object {
        private var TAG = "Utils"
    }
}
