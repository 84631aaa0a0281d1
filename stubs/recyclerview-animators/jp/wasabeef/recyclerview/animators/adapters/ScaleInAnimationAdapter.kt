/*
 * Stand-in for recyclerview-animators' ScaleInAnimationAdapter (jp.wasabeef.recyclerview
 * .animators.adapters), written for this app: each item grows from half size to full size as it
 * binds, with the adapter's duration and interpolator.
 */
package jp.wasabeef.recyclerview.animators.adapters

import android.animation.Animator
import android.animation.ObjectAnimator
import android.support.v7.widget.RecyclerView
import android.view.View

class ScaleInAnimationAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>?) : AnimationAdapter(adapter) {

    override fun getAnimators(view: View): Array<Animator> = arrayOf(
            ObjectAnimator.ofFloat(view, View.SCALE_X, 0.5f, 1f),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.5f, 1f))
}
