/*
 * Shows the protection home page: an on/off switch with labels, a shield drawn from three images,
 * a status text, a hint text and a profile spinner, all driven by the presenter of the hosting
 * View_UI activity. When the view is created, the fragment binds its views and loads the profiles
 * into the spinner. It then starts the animations and applies the state passed in its arguments,
 * and resume and initState also ask the presenter to update the protection state. The presenter
 * can push values back through setProtectionState and setProfilesData. updateProtectionStatus
 * sends one (enabled, status) pair to seven setup methods, and each one falls back to the disabled
 * look when enabled is false.
 */
package com.example.prototype.UI.Safe_v2

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.example.prototype.ProtectionStatus
import com.example.prototype.R
import com.example.prototype.UI.Misc.SpinnerAdapter
import com.example.prototype.UI.View_UI
import com.example.prototype.Utilities

class SafeV2_HomeFragment : Fragment() {
    override fun onResume() {
        super.onResume()
        (activity as View_UI).m_presenter.updateProtectionState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        (activity as View_UI).configureHeader(false, true)

        @SuppressLint("DiscouragedApi", "InternalInsetResource")
        val resId = resources.getIdentifier("safe2_fragment_home", "layout", requireActivity().packageName)
        return inflater.inflate(resId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initViews must run first: the animations and initState use the lateinit views it
        // assigns. Before it has run, setProtectionState finds switch_ null and does nothing.
        initViews()

        animateStatus()
        animateCubes()

        initState()
    }

    /**
     * Runs only for user toggles, because toggleSwitchQuietly detaches it during programmatic
     * changes. The labels recolour first, then the switch is locked and LOADING is shown. Last,
     * changeProtectionState reads the new switch value and passes it on. If isChecked is false,
     * the LOADING status is overridden everywhere by the disabled look.
     */
    private val switchListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            updateProtectionSwitchTextColors(isChecked)

            blockSwitch()
            updateProtectionStatus(isChecked, ProtectionStatus.LOADING)

            changeProtectionState()
        }

    // Sets the switch state without notifying switchListener
    private fun toggleSwitchQuietly(checked: Boolean) {
        // Without detaching, a state pushed by the presenter through setProtectionState would fire
        // switchListener. That would send the same value back to the presenter on a new thread.
        switch_!!.setOnCheckedChangeListener(null)
        switch_!!.isChecked = checked
        switch_!!.setOnCheckedChangeListener(switchListener)
    }

    private lateinit var statusMainImage: ImageView
    private lateinit var statusLeftImage: ImageView
    private lateinit var statusRightImage: ImageView
    private lateinit var statusText: TextView
    private lateinit var hintText: TextView
    private lateinit var onText: TextView
    private lateinit var offText: TextView
    /**
     * Nullable, unlike the other views, so setProtectionState can tell whether initViews has run.
     * initViews assigns the lateinit views in the same call, so a non-null switch_ means they are
     * set too.
     */
    private var switch_: Switch? = null
    private lateinit var profileSelector: RelativeLayout

    @SuppressLint("DiscouragedApi")
    private fun initViews() {
        initProfilesData()

        switch_ = requireActivity().findViewById(R.id.protection_switch)
        switch_!!.setOnCheckedChangeListener(switchListener)

        onText = requireActivity().findViewById(R.id.home_protection_switch_on_TV)
        offText = requireActivity().findViewById(R.id.home_protection_switch_off_TV)

        statusMainImage = requireActivity().findViewById(resources.getIdentifier("home_protection_status_main_IV", "id", requireActivity().packageName))
        statusLeftImage = requireActivity().findViewById(resources.getIdentifier("home_protection_status_left_IV", "id", requireActivity().packageName))
        statusRightImage = requireActivity().findViewById(resources.getIdentifier("home_protection_status_right_IV", "id", requireActivity().packageName))
        statusText = requireActivity().findViewById(R.id.home_protection_status_TV)
        hintText = requireActivity().findViewById(R.id.home_hint_TV)
        profileSelector = requireActivity().findViewById(R.id.home_profile_selector)
    }

    private fun initState() {
        val args = requireArguments()
        // getBoolean yields false when the key is absent.
        val protectionState = args.getBoolean("protection_state")
        // The status is passed as its ordinal
        val statusOrdinal = args.getInt("protection_status")
        // getInt yields 0 for an absent key, which selects the first ProtectionStatus constant. An
        // ordinal outside values() throws ArrayIndexOutOfBoundsException.
        val status = ProtectionStatus.values()[statusOrdinal]
        // The passed state is shown at once, then the presenter is asked for the current one.
        setProtectionState(protectionState,
            status)
        (activity as View_UI).m_presenter.updateProtectionState()
    }

    @SuppressLint("SetTextI18n")
    fun setProtectionState(isEnabled: Boolean, state: ProtectionStatus?) {
        // A null status leaves the switch and every view untouched, even though isEnabled may
        // differ from what is shown.
        if (state == null)
            return

        if (switch_ == null) {
            return
        }

        // The switch is set quietly and the label colours are set here directly, because
        // switchListener does not run for this change.
        toggleSwitchQuietly(isEnabled)
        updateProtectionSwitchTextColors(isEnabled)

        updateProtectionStatus(isEnabled, state)
    }

    private fun changeProtectionState() {
        // The presenter call is kept off the main thread, with the presenter and the switch value
        // taken when the user toggled.
        val presenter = (activity as View_UI).m_presenter
        // The switch value is read here on the main thread, because views must not be touched from
        // the worker thread.
        val enabled = switch_!!.isChecked
        val thread: Thread = object : Thread() {
            override fun run() {
                presenter.changeProtectionState(enabled)
            }
        }
        // Nothing waits for the thread. The page keeps showing LOADING until setProtectionState or
        // updateProtectionStatus is called again.
        thread.start()
    }

    fun updateProtectionSwitchTextColors(isEnabled: Boolean) {
        // Fragment.getResources needs an attached context and throws otherwise, so calls made
        // while detached are dropped.
        if (!isAdded) return

        // The two labels always get opposite colours. If isEnabled is true, onText gets the
        // enabled colour and offText the disabled one; if false, the colours swap.
        val colorResIdOn =
            if (isEnabled) R.color.colorHomeOnOffTVEnabled else R.color.colorHomeOnOffTVDisabled
        val colorResIdOff =
            if (isEnabled) R.color.colorHomeOnOffTVDisabled else R.color.colorHomeOnOffTVEnabled
        onText.setTextColor(resources.getColor(colorResIdOn))
        offText.setTextColor(resources.getColor(colorResIdOff))
    }

    private fun blockSwitch() {
        switch_!!.isClickable = false
        // Turning protection on locks the switch for 4000 ms, and turning it off locks it for 2000
        // ms. The check runs after the toggle, so isChecked is already the new value.
        val delay = if (switch_!!.isChecked) 4000L else 2000L
        // Handler() binds to the looper of the calling thread, here the main thread, so the unlock
        // runs on it. The runnable reads switch_ again when it fires.
        Handler().postDelayed(
            { switch_!!.isClickable = true },
            delay
        )
    }

    /**
     * Each setup method reads only its arguments, so the order of the calls does not change the
     * result.
     */
    fun updateProtectionStatus(enabled: Boolean, status: ProtectionStatus) {
        setupProfileSelector(enabled, status)
        setupMainStatusImage(enabled, status)
        setupLeftStatusImage(enabled, status)
        setupRightStatusImage(enabled, status)
        setupStatusText(enabled, status)
        setupHintText(enabled, status)
        setupSwitch(enabled, status)
    }

    /**
     * INVISIBLE hides the selector but keeps its space in the layout. For example, enabled with
     * NO_INTERNET hides it, while enabled false shows it whatever the status.
     */
    private fun setupProfileSelector(enabled: Boolean, status: ProtectionStatus) {
        var visibility = View.VISIBLE
        when (status) {
            ProtectionStatus.OK,
            ProtectionStatus.LOADING -> visibility = View.VISIBLE
            ProtectionStatus.NO_INTERNET,
            ProtectionStatus.VPN_REVOKED,
            ProtectionStatus.BAD_TARIFF,
            ProtectionStatus.DEVICE_LIMIT -> visibility = View.INVISIBLE
            ProtectionStatus.DISABLED -> visibility = View.VISIBLE
        }
        if (!enabled)
            visibility = View.VISIBLE
        profileSelector.visibility = visibility
    }

    /**
     * Picks the centre drawable and then its size in dp. For example, enabled with VPN_REVOKED
     * gives shield_error_center at 154x198, and enabled false gives shield_disabled_center at
     * 163x199 for any status.
     */
    private fun setupMainStatusImage(enabled: Boolean, status: ProtectionStatus) {
        var imageId = R.drawable.shield_ok_center
        when (status) {
            ProtectionStatus.OK,
            ProtectionStatus.LOADING -> imageId = R.drawable.shield_ok_center
            ProtectionStatus.NO_INTERNET -> imageId = R.drawable.shield_no_internet_center
            ProtectionStatus.VPN_REVOKED -> imageId = R.drawable.shield_error_center
            ProtectionStatus.BAD_TARIFF -> imageId = R.drawable.shield_error_center
            ProtectionStatus.DEVICE_LIMIT -> imageId = R.drawable.shield_error_center
            ProtectionStatus.DISABLED -> imageId = R.drawable.shield_disabled_center
        }
        if (!enabled)
            imageId = R.drawable.shield_disabled_center
        statusMainImage.setImageResource(imageId)

        // The layout params object is changed in place through setSize. Nothing reassigns it to
        // the view.
        val lparams = statusMainImage.layoutParams as ConstraintLayout.LayoutParams
        when (status) {
            ProtectionStatus.OK -> setSize(lparams, 163, 199)
            ProtectionStatus.LOADING -> setSize(lparams, 163, 199)
            ProtectionStatus.NO_INTERNET -> setSize(lparams, 200, 205)
            ProtectionStatus.VPN_REVOKED -> setSize(lparams, 154, 198)
            ProtectionStatus.BAD_TARIFF -> setSize(lparams, 154, 198)
            ProtectionStatus.DEVICE_LIMIT -> setSize(lparams, 154, 198)
            ProtectionStatus.DISABLED -> setSize(lparams, 163, 199)
        }
        if (!enabled)
            setSize(lparams, 163, 199)
    }

    private fun setSize(lparams: ConstraintLayout.LayoutParams, width: Int, height: Int) {
        // Width and height are given in dp here and pass through Utilities.dpToPx before being
        // stored.
        lparams.width = Utilities.dpToPx(width)
        lparams.height = Utilities.dpToPx(height)
    }

    private fun setupLeftStatusImage(enabled: Boolean, status: ProtectionStatus) {
        var imageId = R.drawable.shield_ok_left
        when (status) {
            ProtectionStatus.OK,
            ProtectionStatus.LOADING -> imageId = R.drawable.shield_ok_left
            ProtectionStatus.NO_INTERNET -> imageId = R.drawable.shield_no_internet_left
            ProtectionStatus.VPN_REVOKED -> imageId = R.drawable.shield_error_left
            ProtectionStatus.BAD_TARIFF -> imageId = R.drawable.shield_error_left
            ProtectionStatus.DEVICE_LIMIT -> imageId = R.drawable.shield_error_left
            ProtectionStatus.DISABLED -> imageId = R.drawable.shield_disabled_left
        }
        if (!enabled)
            imageId = R.drawable.shield_disabled_left
        statusLeftImage.setImageResource(imageId)

        val lparams = statusLeftImage.layoutParams as ConstraintLayout.LayoutParams
        // In ConstraintLayout a vertical bias of 1 places the view at the bottom of its vertical
        // constraint range. The right image uses 0.225, which places it nearer the top.
        lparams.verticalBias = 1f
        when (status) {
            ProtectionStatus.OK -> setSize(lparams, 44, 101)
            ProtectionStatus.LOADING -> setSize(lparams, 44, 101)
            // Each status has its own pair of sizes. For example, NO_INTERNET draws the left image
            // at 41x84, and a disabled page uses 47x93.
            ProtectionStatus.NO_INTERNET -> setSize(lparams, 41, 84)
            ProtectionStatus.VPN_REVOKED -> setSize(lparams, 45, 73)
            ProtectionStatus.BAD_TARIFF -> setSize(lparams, 45, 73)
            ProtectionStatus.DEVICE_LIMIT -> setSize(lparams, 45, 73)
            ProtectionStatus.DISABLED -> setSize(lparams, 47, 93)
        }
        if (!enabled)
            setSize(lparams, 47, 93)
    }

    private fun setupRightStatusImage(enabled: Boolean, status: ProtectionStatus) {
        var imageId = R.drawable.shield_ok_right
        when (status) {
            ProtectionStatus.OK,
            ProtectionStatus.LOADING -> imageId = R.drawable.shield_ok_right
            ProtectionStatus.NO_INTERNET -> imageId = R.drawable.shield_no_internet_right
            ProtectionStatus.VPN_REVOKED -> imageId = R.drawable.shield_error_right
            ProtectionStatus.BAD_TARIFF -> imageId = R.drawable.shield_error_right
            ProtectionStatus.DEVICE_LIMIT -> imageId = R.drawable.shield_error_right
            ProtectionStatus.DISABLED -> imageId = R.drawable.shield_disabled_right
        }
        if (!enabled)
            imageId = R.drawable.shield_disabled_right
        statusRightImage.setImageResource(imageId)

        val lparams = statusRightImage.layoutParams as ConstraintLayout.LayoutParams
        lparams.verticalBias = 0.225f
        when (status) {
            ProtectionStatus.OK -> setSize(lparams, 50, 95)
            ProtectionStatus.LOADING -> setSize(lparams, 50, 95)
            ProtectionStatus.NO_INTERNET -> setSize(lparams, 51, 103)
            ProtectionStatus.VPN_REVOKED -> setSize(lparams, 45, 77)
            ProtectionStatus.BAD_TARIFF -> setSize(lparams, 45, 77)
            ProtectionStatus.DEVICE_LIMIT -> setSize(lparams, 45, 77)
            ProtectionStatus.DISABLED -> setSize(lparams, 50, 94)
        }
        if (!enabled)
            setSize(lparams, 50, 94)
    }

    private fun setupStatusText(enabled: Boolean, status: ProtectionStatus) {
        var textId = R.string.protection_status_ok
        when (status) {
            ProtectionStatus.OK -> textId = R.string.protection_status_ok
            ProtectionStatus.LOADING -> textId = R.string.protection_status_loading
            ProtectionStatus.NO_INTERNET -> textId = R.string.protection_status_no_internet
            ProtectionStatus.VPN_REVOKED -> textId = R.string.protection_status_vpn_revoked
            ProtectionStatus.BAD_TARIFF -> textId = R.string.protection_status_bad_tariff
            ProtectionStatus.DEVICE_LIMIT -> textId = R.string.protection_status_device_limit
            ProtectionStatus.DISABLED -> textId = R.string.protection_status_disabled
        }
        // So the LOADING text appears only while enabled. Setting protection off through the
        // switch shows the disabled text straight away.
        if (!enabled)
            textId = R.string.protection_status_disabled
        statusText.setText(textId)
    }

    private fun setupHintText(enabled: Boolean, status: ProtectionStatus) {
        // A hint appears only when protection is enabled and the status is one of the four error
        // states. Every other case removes the hint with GONE, so it takes no space.
        if (enabled && (
                    (status == ProtectionStatus.NO_INTERNET) ||
                    (status == ProtectionStatus.VPN_REVOKED) ||
                    (status == ProtectionStatus.DEVICE_LIMIT) ||
                    (status == ProtectionStatus.BAD_TARIFF)
                )
        ) {
            // This default is kept for both BAD_TARIFF and DEVICE_LIMIT, because their branches
            // leave textId unchanged.
            var textId = R.string.home_hint_device_limit
            when (status) {
                ProtectionStatus.NO_INTERNET -> textId = R.string.home_hint_no_internet
                ProtectionStatus.VPN_REVOKED -> textId = R.string.home_hint_vpn_revoked
                ProtectionStatus.BAD_TARIFF -> {}
                ProtectionStatus.DEVICE_LIMIT -> {}
                else -> {}
            }
            hintText.setText(textId)
            hintText.visibility = View.VISIBLE
        } else
            hintText.visibility = View.GONE
    }

    private fun setupSwitch(enabled: Boolean, status: ProtectionStatus) {
        // Uses the same four error states as setupHintText. While one of them holds with
        // protection enabled, the switch and both labels are gone, so the user cannot toggle until
        // the status changes. LOADING and DISABLED keep them visible.
        if (enabled && (
                    (status == ProtectionStatus.NO_INTERNET) ||
                    (status == ProtectionStatus.VPN_REVOKED) ||
                    (status == ProtectionStatus.DEVICE_LIMIT) ||
                    (status == ProtectionStatus.BAD_TARIFF)
                )
        ) {
            switch_!!.visibility = View.GONE
            onText.visibility = View.GONE
            offText.visibility = View.GONE
        } else {
            switch_!!.visibility = View.VISIBLE
            onText.visibility = View.VISIBLE
            offText.visibility = View.VISIBLE
        }
    }

    /**
     * These two lists run in parallel: the name at position i belongs to the id at position i.
     * setProfilesData replaces them with new lists rather than clearing them.
     */
    private var profile_ids = mutableListOf<Int>()
    private var profile_names = mutableListOf<String>()
    /**
     * This is the index into profile_ids/profile_names, not a profile id. It is -1 when the active
     * profile is not in the map, until the spinner settles on a position.
     */
    private var spinnerPosition = -1

    @SuppressLint("DiscouragedApi")
    private fun initSpinner() {
        // The spinner is found by resource name, like the layout in onCreateView.
        val spinner = requireActivity().findViewById<Spinner>(resources.getIdentifier("spinner1", "id", requireActivity().packageName))
        // The adapter holds the name list current at this moment. Because setProfilesData builds
        // new lists, every update builds a new adapter here instead of refreshing the old one.
        val adapter = SpinnerAdapter(requireActivity(), R.layout.spinner_text, profile_names)
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)
        spinner.adapter = adapter

        spinner.setSelection(spinnerPosition)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                itemSelected: View?,
                selectedItemPosition: Int,
                selectedId: Long
            ) {
                // A callback with no item view is ignored and leaves spinnerPosition unchanged.
                if (itemSelected == null)
                    return

                // With the active profile not among the profiles, the spinner settles on a position
                // by itself; that position is taken as held, not as a user choice.
                if (spinnerPosition == -1) {
                    spinnerPosition = selectedItemPosition
                    return
                }

                // A callback for the position already held, such as the one after
                // setSelection(spinnerPosition), does not notify the presenter again.
                if (selectedItemPosition != spinnerPosition) {
                    spinnerPosition = selectedItemPosition
                    // The id is read from the parallel list at the same index as the selected
                    // name.
                    val id = profile_ids[spinnerPosition]
                    onProfileChanged(id)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun initProfilesData() {
        // The active profile and the profile map are read from the presenter synchronously while
        // the views are being bound.
        val activeProfile = (activity as View_UI).m_presenter.getActiveProfile()
        val profiles = (activity as View_UI).m_presenter.getProfiles()
        setProfilesData(activeProfile, profiles)
    }

    fun setProfilesData(activeProfile: Int, profiles: Map<Int, String>) {
        // An answer can come before the page's transaction has run; onViewCreated reads the profiles itself.
        if (view == null) return
        // Fresh lists are built here. The adapter made earlier keeps the old ones until
        // initSpinner replaces it.
        profile_ids = mutableListOf()
        profile_names = mutableListOf()

        // Positions follow the map's iteration order, and ids and names are added in step so that
        // each position pairs an id with its name.
        for ((id, name) in profiles) {
            profile_ids.add(id)
            profile_names.add(name)
        }
        // For example, with profiles {3:"A", 7:"B"} and activeProfile 7, spinnerPosition becomes 1.
        spinnerPosition = profile_ids.indexOf(activeProfile)

        // Every update rebuilds the adapter and listener, with spinnerPosition already set for the
        // new lists.
        onProfilesDataUpdated()
    }

    private fun onProfilesDataUpdated() {
        initSpinner()
    }

    /**
     * Reached only from a spinner selection that differs from the held position.
     */
    private fun onProfileChanged(id: Int) {
        (activity as View_UI).m_presenter.selectProfile(id)
    }

    private fun animateStatus() {
        // All three shield images start their animations with a delay of 0.
        startAnim(requireActivity(), statusLeftImage, R.anim.left_status, 0)
        startAnim(requireActivity(), statusRightImage, R.anim.right_status, 0)
        startAnim(requireActivity(), statusMainImage, R.anim.main_status, 0)
    }

    @SuppressLint("DiscouragedApi")
    private fun animateCubes() {
        val activity = requireActivity()
        // These casts throw at once if the found view is null or is not an ImageView.
        val cube1 = findView(activity, "home_cube1") as ImageView
        val cube2 = findView(activity, "home_cube2") as ImageView
        val cube3 = findView(activity, "home_cube3") as ImageView

        // Each delay is paired by constant, not by index: cube1 takes CUBE_DELAY_3, cube2 takes
        // CUBE_DELAY_1 and cube3 takes CUBE_DELAY_2.
        startAnim(activity, cube1, R.anim.cube_alpha, CUBE_DELAY_3)
        startAnim(activity, cube2, R.anim.cube_alpha, CUBE_DELAY_1)
        startAnim(activity, cube3, R.anim.cube_alpha, CUBE_DELAY_2)
    }
}
