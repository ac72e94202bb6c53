/*
 * A two-slide onboarding pager whose slides come from the "usecase" argument: the docs case offers
 * welcome and sign-in or registration, and the ad case offers website setup and a confirmation.
 * onViewCreated keeps a strict order: it reads the use case, builds the slide list, then the pager
 * and dots that need it, and finally the arrow buttons. Page changes, whether from swipes, arrows
 * or slide buttons, all pass through the pager listener to refresh arrow visibility. moveBack lets
 * the host step back one slide, or finish the activity from the first slide.
 */
package com.example.prototype

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.prototype.UI.Safe_v2.SafeV2_CustomViewPager
import com.example.prototype.UI.View_UI
import com.google.android.material.tabs.TabLayout
import kotlin.math.max
import kotlin.math.min

class SafeV2_SlideShowFragment : Fragment() {
    companion object {
        /**
         * Values expected under the "usecase" argument key.
         */
        const val AD_USECASE   = 0
        const val DOCS_USECASE = 1
    }

    /**
     * Holds -1 until onViewCreated reads the argument; the lateinit fields below are also all set
     * there, so calling moveBack or moveSlider earlier throws.
     */
    var usecase = -1
    private lateinit var nextBtn: Button
    private lateinit var prevBtn: Button
    private lateinit var viewPager: SafeV2_CustomViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var content: List<Slide>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val layoutId = resources.getIdentifier("safe2_fragment_slide_show", "layout", requireActivity().packageName)
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws if no arguments were set; a bundle without the key yields 0, which selects
        // AD_USECASE.
        usecase = arguments!!.getInt("usecase")
        setContent()
        configureSliderViews(view)
        configurePrevNextButtons(view)
    }

    private fun setContent() {
        // Any other value leaves content unset, and the adapter creation in configureSliderViews
        // then throws.
        when (usecase) {
            DOCS_USECASE -> content = listOf(welcomeSlide(), onBoardSlide())
            AD_USECASE   -> content = listOf(customizabilitySlide(), protectionWorksSlide())
        }
    }

    fun moveBack() {
        // On the first slide back closes the activity; on any later slide it moves one slide left.
        if(viewPager.currentItem == 0)
            requireActivity().finish()
        else
            moveSlider(false)
    }

    private fun welcomeSlide(): Slide {
        val title  = "Welcome to the Brightwall"
        val privacy = "Privacy policy"
        val terms   = "<a href=\"apc://www.brightwall.example/en/terms\">Terms of service</a>"
        // The text holds HTML markup, a line break and an anchor for the terms, while the privacy
        // words carry no link.
        val text = "Tap the button if you agree with our <br/> $terms and $privacy"
        return Slide(
            title      = title,
            plainText = text,
            canvasId = R.layout.safe2_canvas_docs_welcome,
            pictureId = R.drawable.orange_helix,
            textForButton1 = "Get started",
            textForButton2 = null,
            handlerForButton1 = View.OnClickListener { moveSlider(true) },
            handlerForButton2 = View.OnClickListener {}
        )
    }

    private fun onBoardSlide(): Slide {
        val title  = "Come on board"
        val text   = "Log in the Brightwall Cloud or register your personal account"
        return Slide(
            title      = title,
            plainText = text,
            canvasId = R.layout.safe2_canvas_docs_login,
            pictureId = R.drawable.purple_torus,
            textForButton1 = "Sign in",
            textForButton2 = "Register",
            handlerForButton1 = View.OnClickListener{ (activity as View_UI).showSignInPage() },
            handlerForButton2 = View.OnClickListener{ (activity as View_UI).showRegistrationPage() }
        )
    }

    private fun customizabilitySlide(): Slide {
        val title  = "\u0421ustomizability"
        val text   = "Set up filtering rules for this device on our website"
        return Slide(
            title      = title,
            plainText = text,
            canvasId = R.layout.safe2_canvas_ad_custom2,
            pictureId = R.drawable.safe2_yellow_torus,
            textForButton1 = "Go to website",
            textForButton2 = null,
            handlerForButton1 = View.OnClickListener {
                val url = getString(R.string.cabinet_url)
                val isTrusted = true
                // Opens the configured website URL through launchUrlInMyBrowser, with the trusted
                // flag set to true.
                Utilities.launchUrlInMyBrowser(url, isTrusted)
            },
            handlerForButton2 = View.OnClickListener {}
        )
    }

    private fun protectionWorksSlide(): Slide {
        val title  = "Protection works"
        val text   = "Your device is now under our protection. This works for all your internet browsers and applications."
        return Slide(
            title      = title,
            plainText = text,
            canvasId = R.layout.safe2_canvas_ad_prot_works2,
            pictureId = R.drawable.safe2_red_spiral,
            textForButton1 = "Got it",
            textForButton2 = null,
            handlerForButton1 = View.OnClickListener { (activity as View_UI).m_presenter.onAppConfigured() },
            handlerForButton2 = View.OnClickListener {}
        )
    }

    private fun configureSliderViews(parent: View) {
        val viewPagerId = resources.getIdentifier("safe2_fragment_slide_show_pager","id",requireActivity().packageName)
        viewPager = parent.findViewById(viewPagerId) as SafeV2_CustomViewPager
        // Built from content, so setContent must run before this.
        viewPager.adapter = SafeV2_SliderAdapter(requireActivity(), content)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {}
            override fun onPageSelected(position: Int) {
                // Keeps the arrows in step with every page change, including swipes.
                setupVisibilityForPrevNextButtons(position)
            }

        })
        // init receives false only for the docs use case.
        viewPager.init(usecase != DOCS_USECASE)

        val tabLayoutId = resources.getIdentifier("safe2_fragment_slide_show_dots","id",requireActivity().packageName)
        tabLayout = parent.findViewById(tabLayoutId) as TabLayout
        // The dots follow the pager; the true flag makes them refresh when the adapter changes.
        tabLayout.setupWithViewPager(viewPager, true)
    }

    private fun configurePrevNextButtons(parent: View) {
        val prevBtnId = resources.getIdentifier("safe2_fragment_slide_show_prev_btn","id",requireActivity().packageName)
        prevBtn = parent.findViewById(prevBtnId) as Button
        val nextBtnId = resources.getIdentifier("safe2_fragment_slide_show_next_btn","id",requireActivity().packageName)
        nextBtn = parent.findViewById(nextBtnId) as Button
        prevBtn.setOnClickListener{ moveSlider(false) }
        nextBtn.setOnClickListener{ moveSlider(true) }
        // Sets the arrows for the starting slide directly, since the listener is not told about
        // the page the pager starts on.
        setupVisibilityForPrevNextButtons(0)
    }

    private fun moveSlider(toRight: Boolean) {
        // Clamped to the slide range; with two slides, next from index 1 gives min(2, 1) = 1 and
        // prev from index 0 gives max(-1, 0) = 0, so the slide stays put.
        val target = if(toRight)
                         min(viewPager.currentItem+1, content.size-1)
                     else
                         max(viewPager.currentItem-1, 0)
        viewPager.currentItem = target
    }

    fun setupVisibilityForPrevNextButtons(position: Int) {
        if(usecase == DOCS_USECASE) {
            // In the docs case both arrows stay hidden whatever the position; moving on is done
            // through the slide buttons.
            prevBtn.visibility = View.INVISIBLE
            nextBtn.visibility = View.INVISIBLE
        }
        else {
            // With two slides, position 0 hides prev and shows next, and position 1 shows prev and
            // hides next.
            prevBtn.visibility = if(position == 0) View.INVISIBLE else View.VISIBLE
            nextBtn.visibility = if(position == content.size - 1) View.INVISIBLE else View.VISIBLE
        }
    }
}
