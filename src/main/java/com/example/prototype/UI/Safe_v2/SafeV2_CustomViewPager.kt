/*
 * Extends ViewPager so page swiping can be switched off. When allowSwipe is false, both touch
 * handlers return false without calling the pager, so it neither intercepts nor drags. MyScroller
 * is a Scroller with a decelerating interpolator and a fixed scroll duration.
 */
package com.example.prototype.UI.Safe_v2

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import androidx.viewpager.widget.ViewPager

class SafeV2_CustomViewPager : ViewPager {

    /**
     * Starts true, so swiping works until init(false) is called.
     */
    private var allowSwipe = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Can be called at any time; the new value applies from the next touch event.
     */
    fun init(allowSwipe: Boolean) {
        this.allowSwipe = allowSwipe
        invalidate()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // When allowSwipe is false, && short-circuits, so the ViewPager logic never runs and child
        // views keep the touch.
        return allowSwipe && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return allowSwipe && super.onTouchEvent(event)

    }

    inner class MyScroller(context: Context?) :
        Scroller(
            context, DecelerateInterpolator()             //스크롤 애니메이션을 구현, 동작 방식 : 감속하는 형태
        ) {                                                               //마지막에 점점 감속하며 멈춤

        // Ignores the requested duration and always scrolls over 350 ms.
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Whatever duration is passed in, such as for a page change of any width, the scroll
            // takes 350 ms.
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }
}
