/*
 * Stand-in for recyclerview-animators' AnimationAdapter (jp.wasabeef.recyclerview.animators
 * .adapters), written for this app: wraps another adapter, delegates to it, forwards its change
 * notifications, and plays getAnimators on each item as it binds (only the first time a
 * position is shown when firstOnly is true).
 */
package jp.wasabeef.recyclerview.animators.adapters

import android.animation.Animator
import android.animation.AnimatorSet
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import java.util.WeakHashMap

/**
 * Wraps another adapter and passes view creation, binding, item counts, view types and ids on to
 * it. It also re-sends that adapter's change notifications through an observer registered at
 * construction. After each bind it ends any animator still running on that view, then plays
 * getAnimators together, but only for positions past lastPosition unless firstOnly is false.
 */
abstract class AnimationAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val wrapped = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
    private val running = WeakHashMap<View, Animator>()
    private var animDuration = 300
    private var animInterpolator: Interpolator = LinearInterpolator()
    private var firstOnly = true
    private var lastPosition = -1

    init {
        wrapped?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start, count)
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) = notifyItemRangeChanged(start, count, payload)
            override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start, count)
            override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start, count)
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) = notifyItemMoved(from, to)
        })
    }

    protected abstract fun getAnimators(view: View): Array<Animator>

    fun setDuration(duration: Int) {
        animDuration = duration
    }

    fun setInterpolator(interpolator: Interpolator) {
        animInterpolator = interpolator
    }

    fun setFirstOnly(firstOnly: Boolean) {
        this.firstOnly = firstOnly
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            checkNotNull(wrapped) { "No adapter to wrap" }.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        wrapped?.onBindViewHolder(holder, position)
        val view = holder.itemView
        running.remove(view)?.end()
        if (!firstOnly || position > lastPosition) {
            val animation = AnimatorSet()
            animation.playTogether(*getAnimators(view))
            animation.duration = animDuration.toLong()
            animation.interpolator = animInterpolator
            running[view] = animation
            animation.start()
            lastPosition = position
        }
    }

    override fun getItemCount(): Int = wrapped?.itemCount ?: 0

    override fun getItemViewType(position: Int): Int = wrapped?.getItemViewType(position) ?: 0

    override fun getItemId(position: Int): Long = wrapped?.getItemId(position) ?: RecyclerView.NO_ID
}
