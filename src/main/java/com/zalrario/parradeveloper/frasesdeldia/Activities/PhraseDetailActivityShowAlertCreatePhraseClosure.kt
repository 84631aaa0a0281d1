/*
 * Builds the body of an Anko alert for editing the phrase, author and category shown on a
 * PhraseDetailActivity. The class is a function over the AlertBuilder, so it can be passed
 * wherever Anko expects a builder lambda. Invoking it adds a vertical layout with three text
 * fields, each prefilled from the activity's phrase, autor or tagPhrase TextView. Pressing OK logs
 * the three values and writes them back into those same TextViews.
 */
package com.zalrario.parradeveloper.frasesdeldia.Activities

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import com.zalrario.parradeveloper.frasesdeldia.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.design.textInputLayout

internal class PhraseDetailActivityShowAlertCreatePhraseClosure(private val activity: PhraseDetailActivity) :
        Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<DialogInterface>) = with(builder) {
        customView {
            verticalLayout {
                // dip converts 16 dp to pixels for the screen density, so at density 2.0 each side
                // gets 32 px.
                val padding = dip(16)
                setPadding(padding, padding, padding, padding)
                // These are declared outside the textInputLayout blocks so the OK handler, which
                // runs later, can still reach the fields. Each editText call runs at once while
                // the layout is built, so the variables are already set when the !! reads happen.
                var phraseText: EditText? = null
                var authorText: EditText? = null
                var tagText: EditText? = null
                textInputLayout {
                    phraseText = editText {
                        hint = activity.getString(R.string.phrase)
                        maxLines = 5

                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                            }

                            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                if (s.isNotEmpty()) {
                                }
                            }

                            override fun afterTextChanged(s: Editable) {
                                if (s.isEmpty()) {

                                }
                            }
                        })


                    }

                    // Prefills the field with the phrase currently on screen, so pressing OK
                    // without edits writes the same text back.
                    phraseText!!.setText(activity.findViewById<TextView>(R.id.phrase).text)
                }

                textInputLayout {
                    authorText = editText {
                        hint = activity.getString(R.string.autor)
                    }
                    authorText!!.setText(activity.findViewById<TextView>(R.id.autor).text)
                }

                textInputLayout {
                    tagText = editText {
                        hint = activity.getString(R.string.category)
                    }
                    tagText!!.setText(activity.findViewById<TextView>(R.id.tagPhrase).text)

                }



                // This runs only when the user confirms, so cancelling leaves the activity's
                // TextViews as they were.
                positiveButton(android.R.string.ok) {
                    Log.i(activity.TAG, "FRASE: " + phraseText!!.text + "  AUTHOR: " + authorText!!.text + "  TAG: " + tagText!!.text)
                    activity.findViewById<TextView>(R.id.phrase).text = phraseText!!.text
                    activity.findViewById<TextView>(R.id.autor).text = authorText!!.text
                    activity.findViewById<TextView>(R.id.tagPhrase).text = tagText!!.text

                }
            }
        }

    }
}
