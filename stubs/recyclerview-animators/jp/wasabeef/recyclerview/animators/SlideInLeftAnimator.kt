/*
 * Stand-in for recyclerview-animators' SlideInLeftAnimator (jp.wasabeef.recyclerview.animators),
 * written for this app: a DefaultItemAnimator whose added items slide in from the left edge;
 * removals, moves and changes keep DefaultItemAnimator's animations.
 */
package jp.wasabeef.recyclerview.animators

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView

/**
 * Extends DefaultItemAnimator so that each added row starts shifted left by its own right edge,
 * then slides back to translationX 0 when runPendingAnimations runs. Pending and running adds are
 * kept in two lists, which endAnimation, endAnimations and isRunning also check.
 */
open class SlideInLeftAnimator : DefaultItemAnimator() {
    private val pendingAdds = ArrayList<RecyclerView.ViewHolder>()
    private val runningAdds = ArrayList<RecyclerView.ViewHolder>()

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        val view = holder.itemView
        view.translationX = -(view.left + view.width).toFloat()
        pendingAdds.add(holder)
        return true
    }

    override fun runPendingAnimations() {
        super.runPendingAnimations()
        val adds = ArrayList(pendingAdds)
        pendingAdds.clear()
        for (holder in adds) {
            val view = holder.itemView
            runningAdds.add(holder)
            view.animate().translationX(0f).setDuration(addDuration).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) = dispatchAddStarting(holder)

                override fun onAnimationEnd(animator: Animator) {
                    view.animate().setListener(null)
                    view.translationX = 0f
                    runningAdds.remove(holder)
                    dispatchAddFinished(holder)
                    if (!isRunning) dispatchAnimationsFinished()
                }
            }).start()
        }
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        if (runningAdds.contains(item)) item.itemView.animate().cancel()
        if (pendingAdds.remove(item)) {
            item.itemView.translationX = 0f
            dispatchAddFinished(item)
        }
        super.endAnimation(item)
    }

    override fun endAnimations() {
        for (holder in ArrayList(pendingAdds)) endAnimation(holder)
        for (holder in ArrayList(runningAdds)) holder.itemView.animate().cancel()
        super.endAnimations()
        if (!isRunning) dispatchAnimationsFinished()
    }

    override fun isRunning(): Boolean = pendingAdds.isNotEmpty() || runningAdds.isNotEmpty() || super.isRunning()
}
