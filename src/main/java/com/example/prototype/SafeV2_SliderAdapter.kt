/*
 * Builds the pages of a ViewPager from a list of Slide records. Each page inflates a shared item
 * layout that is found by name, then fills in its title, HTML body text, picture and two optional
 * buttons, and hosts a canvas layout chosen per slide. The page's root view is itself the key the
 * pager tracks, so instantiateItem, isViewFromObject and destroyItem all work on that one view.
 * When the canvas is one of four known layouts, its cube images start an alpha animation with
 * staggered delays. A "Privacy policy" phrase in the body text becomes a link that opens the
 * activity's long text page.
 */
package com.example.prototype

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import com.example.prototype.UI.View_UI
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_1
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_2
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_3
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_4
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_5
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_6
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_7
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_8
import com.example.prototype.UI.Safe_v2.findView
import com.example.prototype.UI.Safe_v2.startAnim

/**
 * The activity supplies resources, the inflater and the link target; the order of content sets the
 * page order and the page count.
 */
class SafeV2_SliderAdapter( private val activity: FragmentActivity, private val content: List<Slide>) : PagerAdapter() {

        override fun getCount(): Int = content.size

        /**
         * The identity check works because instantiateItem returns the inflated root view as the
         * page key.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Layout and view ids are resolved by name at runtime, and getIdentifier returns 0 for
            // a missing name, so renaming an XML resource breaks this without a compile error.
            val layoutId = activity.resources.getIdentifier("safe2_slider_item", "layout", activity.packageName)
            // The view is inflated without a parent because the pager container adds it at the end
            // of this method.
            val rootView = inflater.inflate(layoutId, null, false)

            val titleId = activity.resources.getIdentifier("safe2_slider_item_title", "id", activity.packageName)
            val title = rootView.findViewById<TextView>(titleId)

            val pictureId = activity.resources.getIdentifier("safe2_slider_item_picture", "id", activity.packageName)
            val picture = rootView.findViewById<ImageView>(pictureId)

            val canvasLayoutId = activity.resources.getIdentifier("safe2_slider_item_canvas", "id", activity.packageName)
            val canvasLayout = rootView.findViewById<FrameLayout>(canvasLayoutId)

            val btn1Id = activity.resources.getIdentifier("safe2_slider_item_btn1", "id", activity.packageName)
            val btn1 = rootView.findViewById<Button>(btn1Id)

            val btn2Id = activity.resources.getIdentifier("safe2_slider_item_btn2", "id", activity.packageName)
            val btn2 = rootView.findViewById<Button>(btn2Id)


            // The pager keeps position within 0 until getCount(), which is bounded by
            // content.size.
            val slide = content[position]

            title.text = slide.title
            setPlainText(rootView, slide)
            picture.setImageResource(slide.pictureId)

            //Canvas
            val canvas = inflater.inflate(slide.canvasId, null)
            // canvasId is a layout resource id; its inflated view becomes a child of the item's
            // canvas frame and is the root searched for cube views.
            canvasLayout.addView(canvas)

            //cube_alpha animation для допдолнительный холстов
            animateCubes(canvas, slide.canvasId)

            //Btn
            configureButton(btn1, slide.textForButton1, slide.handlerForButton1)
            configureButton(btn2, slide.textForButton2, slide.handlerForButton2)

            // Index 0 puts the new page first among the container's children, and returning the
            // same view lets the pager match it and later remove it.
            container.addView(rootView, 0)
            return rootView
        }

        private fun setPlainText(rootView: View, slide: Slide) {
            val plainTextId = activity.resources.getIdentifier("safe2_slider_item_plain_text", "id", activity.packageName)
            val plainText = rootView.findViewById<TextView>(plainTextId)

            // Without LinkMovementMethod, taps on the ClickableSpan added below would not reach
            // its onClick.
            plainText.movementMethod = LinkMovementMethod.getInstance()
            val spanned: Spanned = Html.fromHtml(slide.plainText)
            // The SPANNABLE buffer type makes plainText.text a Spannable, which the cast below
            // relies on.
            plainText.setText(spanned, TextView.BufferType.SPANNABLE)

            // This is matched case-sensitively against the rendered text, not the HTML source.
            val linkText = "Privacy policy"

            val spans = plainText.text as Spannable
            if (spans.contains(linkText)) {
                // Only the first occurrence gets a link. For example, the phrase at index 10 gives
                // iStart 10 and iEnd 23 for its 14 characters, so the span covers 10 until 24.
                val iStart = spans.indexOf(linkText)
                val iEnd = iStart + linkText.length - 1
                val myClickableSpan: ClickableSpan = object : ClickableSpan() {
                    // The cast requires the hosting activity to be a View_UI; any other activity
                    // throws on the first tap.
                    override fun onClick(widget: View) {
                        (activity as View_UI).showLongTextPage()
                    }
                }
                spans.setSpan(myClickableSpan, iStart, iEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * A null text hides the button and ignores the listener, while a non-null text with a null
         * listener leaves a visible button that does nothing when clicked.
         */
        private fun configureButton(button: Button, text: String?, clickListener: View.OnClickListener?) {
            if (text == null) button.visibility = View.GONE
            else {
                button.text = text
                button.setOnClickListener(clickListener)
                button.visibility = View.VISIBLE
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Each return to a destroyed page inflates a fresh view through instantiateItem, which
            // starts its cube animations again.
            container.removeView(`object` as View)
        }

        private fun animateCubes(rootView: View, canvasId: Int) {
            // Dispatches on the slide's canvas layout id, and canvases not listed here get no cube
            // animation. Each branch's view names must exist in that layout as ImageViews, because
            // the as casts throw otherwise.
            when (canvasId) {
                R.layout.safe2_canvas_ad_custom2 -> {
                    animateAdCustom(rootView)
                }
                R.layout.safe2_canvas_ad_prot_works2 -> {
                    animateAdProtWorks(rootView)
                }
                R.layout.safe2_canvas_docs_login -> {
                    animateDocsLogin(rootView)
                }
                R.layout.safe2_canvas_docs_welcome -> {
                    animateDocsWelcome(rootView)
                }
            }
        }

        private fun  animateDocsWelcome(rootView: View){
            val cube1 = findView(activity, rootView,  "docs_welcome_cube1") as ImageView
            val cube2 = findView(activity, rootView,  "docs_welcome_cube2") as ImageView
            val cube3 = findView(activity, rootView,  "docs_welcome_cube3") as ImageView

            // The start order differs from the other canvases: cube2 takes the first delay
            // constant and cube1 the second.
            startAnim(activity, cube1, R.anim.cube_alpha, CUBE_DELAY_2)
            startAnim(activity, cube2, R.anim.cube_alpha, CUBE_DELAY_1)
            startAnim(activity, cube3, R.anim.cube_alpha, CUBE_DELAY_3)
        }

        private fun animateDocsLogin(rootView: View) {
            val cube1 = findView(activity, rootView,  "docs_login_cube1") as ImageView
            val cube2 = findView(activity, rootView,  "docs_login_cube2") as ImageView
            val cube3 = findView(activity, rootView,  "docs_login_cube3") as ImageView
            val cube4 = findView(activity, rootView,  "docs_login_cube4") as ImageView
            val cube5 = findView(activity, rootView,  "docs_login_cube5") as ImageView
            val cube6 = findView(activity, rootView,  "docs_login_cube6") as ImageView
            val cube7 = findView(activity, rootView,  "docs_login_cube7") as ImageView
            val cube8 = findView(activity, rootView,  "docs_login_cube8") as ImageView

            // The cubes take consecutive delay constants in index order, and all use the same
            // cube_alpha animation.
            startAnim(activity, cube1, R.anim.cube_alpha, CUBE_DELAY_1)
            startAnim(activity, cube2, R.anim.cube_alpha, CUBE_DELAY_2)
            startAnim(activity, cube3, R.anim.cube_alpha, CUBE_DELAY_3)
            startAnim(activity, cube4, R.anim.cube_alpha, CUBE_DELAY_4)
            startAnim(activity, cube5, R.anim.cube_alpha, CUBE_DELAY_5)
            startAnim(activity, cube6, R.anim.cube_alpha, CUBE_DELAY_6)
            startAnim(activity, cube7, R.anim.cube_alpha, CUBE_DELAY_7)
            startAnim(activity, cube8, R.anim.cube_alpha, CUBE_DELAY_8)
        }

        /**
         * This follows the same pattern as animateDocsLogin with four cubes, whose names carry the
         * ad_custom2 prefix of its canvas layout.
         */
        private fun animateAdCustom(rootView: View) {
            val cube1 = findView(activity, rootView,  "ad_custom2_cube1") as ImageView
            val cube2 = findView(activity, rootView,  "ad_custom2_cube2") as ImageView
            val cube3 = findView(activity, rootView,  "ad_custom2_cube3") as ImageView
            val cube4 = findView(activity, rootView,  "ad_custom2_cube4") as ImageView

            startAnim(activity, cube1, R.anim.cube_alpha, CUBE_DELAY_1)
            startAnim(activity, cube2, R.anim.cube_alpha, CUBE_DELAY_2)
            startAnim(activity, cube3, R.anim.cube_alpha, CUBE_DELAY_3)
            startAnim(activity, cube4, R.anim.cube_alpha, CUBE_DELAY_4)
        }

        /**
         * The same four-cube pattern is used here, with names prefixed ad_prot_works2 to match
         * that canvas layout.
         */
        private fun animateAdProtWorks(rootView: View) {
            val cube1 = findView(activity, rootView,  "ad_prot_works2_cube1") as ImageView
            val cube2 = findView(activity, rootView,  "ad_prot_works2_cube2") as ImageView
            val cube3 = findView(activity, rootView,  "ad_prot_works2_cube3") as ImageView
            val cube4 = findView(activity, rootView,  "ad_prot_works2_cube4") as ImageView

            startAnim(activity, cube1, R.anim.cube_alpha, CUBE_DELAY_1)
            startAnim(activity, cube2, R.anim.cube_alpha, CUBE_DELAY_2)
            startAnim(activity, cube3, R.anim.cube_alpha, CUBE_DELAY_3)
            startAnim(activity, cube4, R.anim.cube_alpha, CUBE_DELAY_4)
        }
    }
