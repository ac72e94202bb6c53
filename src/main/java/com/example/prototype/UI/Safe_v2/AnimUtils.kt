/*
 * Finds views by their resource id name at runtime and starts animations on images that restart
 * each time they end. Each findView resolves the name with getIdentifier as an "id" in the
 * activity's own package, then searches either the whole activity or a given root view. startAnim
 * loads the animation, sets its start offset, installs the restart listener and starts it. The
 * activity-first wrappers forward to these extensions with a non-null assertion on the activity.
 */
package com.example.prototype.UI.Safe_v2

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

/**
 * Start offsets spaced 2000 ms apart, so the eighth begins 14000 ms after the first.
 */
const val CUBE_DELAY_1 = 0L
const val CUBE_DELAY_2 = 2000L
const val CUBE_DELAY_3 = 4000L
const val CUBE_DELAY_4 = 6000L
const val CUBE_DELAY_5 = 8000L
const val CUBE_DELAY_6 = 10000L
const val CUBE_DELAY_7 = 12000L
const val CUBE_DELAY_8 = 14000L


fun FragmentActivity.findView(name: String) : View {
    val resID: Int = this.resources.getIdentifier(name, "id", this.packageName)
    return this.findViewById(resID)
}

/**
 * Searches only below root, so it can reach views in a layout not attached to the activity.
 */
fun FragmentActivity.findView(root: View, name: String) : View {
    val resID: Int = this.resources.getIdentifier(name, "id", this.packageName)
    return root.findViewById(resID)
}

fun FragmentActivity.startAnim(image: ImageView, animId:Int, delay: Long) {
    var anim: Animation = AnimationUtils.loadAnimation(this, animId)
    // The offset stays on the Animation, so each restart from addRepeat waits it again, e.g. 4000
    // ms before every run with CUBE_DELAY_3.
    anim.startOffset = delay
    anim = anim.addRepeat(image)
    image.startAnimation(anim)
}

// The same helpers for callers that pass the activity first; JVM names apart from the extensions, which Java calls.
@JvmName("findViewOf")
fun findView(activity: FragmentActivity?, name: String) : View = activity!!.findView(name)

@JvmName("findViewOf")
fun findView(activity: FragmentActivity?, root: View, name: String) : View = activity!!.findView(root, name)

@JvmName("startAnimOf")
fun startAnim(activity: FragmentActivity?, image: ImageView, animId: Int, delay: Long) = activity!!.startAnim(image, animId, delay)

// Restarts the animation on the view every time it ends, so it loops forever.
private fun Animation.addRepeat(view: View): Animation {
    // setAnimationListener holds one listener, so this replaces any listener set earlier on the
    // animation.
    this.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }
        override fun onAnimationEnd(animation: Animation?) {
            // Restarts the same Animation object, keeping its offset and settings.
            view.startAnimation(this@addRepeat)
        }
        override fun onAnimationRepeat(animation: Animation?) {
        }
    })
    return this
}
