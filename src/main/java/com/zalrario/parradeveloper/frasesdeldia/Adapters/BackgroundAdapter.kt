/*
 * Shows a list of drawable resource ids as image tiles and reports a tapped id through the
 * setBackground callback. Each holder inflates one background_adapter row, binding loads the id at
 * its position and sets the click, and a null list counts as empty.
 */
package com.zalrario.parradeveloper.frasesdeldia.Adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.zalrario.parradeveloper.frasesdeldia.Interface.setBackground
import com.zalrario.parradeveloper.frasesdeldia.R
import com.zalrario.parradeveloper.frasesdeldia.Utils.Utils

class BackgroundAdapter(private val activity: Activity, listBackground: List<Int>?, private val callback: setBackground) : RecyclerView.Adapter<BackgroundAdapter.ViewHolder>()
{

    val TAG = this.javaClass.simpleName
    private val listBackground: List<Int>? = listBackground
    var u = Utils(activity)

    inner class ViewHolder(itemView : View): RecyclerView.ViewHolder(itemView)
    {
        var background: ImageView

        init
        {
            background = itemView.findViewById(R.id.background)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder
    {
        return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.background_adapter, viewGroup, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int)
    {
        // The !! only runs for positions below getItemCount, so it is never reached with a null
        // list.
        val imgBackground = listBackground!![i]
        viewHolder.background.setImageResource(imgBackground)
        // Each bind replaces the listener, so a recycled holder reports its current item's id.
        viewHolder.background.setOnClickListener {
            callback.onClick(imgBackground)
        }
    }

    override fun getItemCount(): Int
    {
        // A null list yields 0, so RecyclerView never asks to bind a position.
        return if (listBackground == null) {
            0
        }else listBackground.size
    }
}
