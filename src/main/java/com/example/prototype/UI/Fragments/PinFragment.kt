/*
 * A four-digit PIN keypad screen. In the check flow it passes the entered PIN to the host
 * activity's presenter; in the save flow it asks for the PIN twice and stores it only when both
 * entries match. Digit taps append to pin and advance counter, and updateLeds mirrors counter onto
 * four indicator images. When counter reaches four, onPinEntered routes the PIN by usecase. The
 * host activity must be a View_UI, because every presenter call casts to it.
 */
package com.example.prototype.UI.Fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.example.prototype.R
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_1
import com.example.prototype.UI.Safe_v2.CUBE_DELAY_2
import com.example.prototype.UI.Safe_v2.findView
import com.example.prototype.UI.Safe_v2.startAnim
import com.example.prototype.UI.View_UI

class PinFragment : Fragment() {
    enum class Usecase {
        CHECK, SAVE
    }

    /**
     * Set in onViewCreated from the "usecase" argument. setupPasswordBtn and updateScreen both
     * read it, so it must be assigned before initViews runs.
     */
    private lateinit var usecase: Usecase

    private val pinLength: Int = 4
    /**
     * Used only in the SAVE flow: true while the first entry is being typed, false while the
     * confirmation is being typed.
     */
    private var isFirstAttempt = true
    private var firstAttempt: String = ""
    private var pin: String = ""
    /**
     * Between taps it equals pin.length. It never rests at 4, because addSymbol resets it to 0 as
     * soon as the fourth digit arrives.
     */
    private var counter = 0
    private lateinit var title: TextView
    private lateinit var led1: ImageView
    private lateinit var led2: ImageView
    private lateinit var led3: ImageView
    private lateinit var led4: ImageView
    private lateinit var btn0: Button
    private lateinit var btn1: Button
    private lateinit var btn2: Button
    private lateinit var btn3: Button
    private lateinit var btn4: Button
    private lateinit var btn5: Button
    private lateinit var btn6: Button
    private lateinit var btn7: Button
    private lateinit var btn8: Button
    private lateinit var btn9: Button
    private lateinit var delBtn: Button
    private lateinit var passwordBtn: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing or non-Usecase argument makes this cast throw.
        usecase = arguments?.getSerializable("usecase") as  Usecase

        initViews(view)
        updateScreen()
        animateCubes()
    }

    /**
     * Redraws the LEDs and shows a toast with the prefix and the remaining attempt count. Because
     * addSymbol sets counter to 0 before checkPin is called, a call made after a full entry
     * darkens all four LEDs.
     */
    fun setIncorrectPin(flag: Boolean) {
        if(flag) {
            updateLeds(counter)
            val message = resources.getString(R.string.toast_incorrect_pin_on_check_prefix) + " " + (activity as View_UI).m_presenter.getPinAttempts()
            Toast.makeText(activity as Context, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun initViews(view: View) {
        title = view.findViewById(R.id.pin_title)

        led1 = view.findViewById(R.id.pin_led_1)
        led2 = view.findViewById(R.id.pin_led_2)
        led3 = view.findViewById(R.id.pin_led_3)
        led4 = view.findViewById(R.id.pin_led_4)

        btn0 = view.findViewById(R.id.pin_btn_0)
        btn0.setOnClickListener { _ -> addSymbol('0') }
        btn1 = view.findViewById(R.id.pin_btn_1)
        btn1.setOnClickListener { _ -> addSymbol('1') }
        btn2 = view.findViewById(R.id.pin_btn_2)
        btn2.setOnClickListener { _ -> addSymbol('2') }
        btn3 = view.findViewById(R.id.pin_btn_3)
        btn3.setOnClickListener { _ -> addSymbol('3') }
        btn4 = view.findViewById(R.id.pin_btn_4)
        btn4.setOnClickListener { _ -> addSymbol('4') }
        btn5 = view.findViewById(R.id.pin_btn_5)
        btn5.setOnClickListener { _ -> addSymbol('5') }
        btn6 = view.findViewById(R.id.pin_btn_6)
        btn6.setOnClickListener { _ -> addSymbol('6') }
        btn7 = view.findViewById(R.id.pin_btn_7)
        btn7.setOnClickListener { _ -> addSymbol('7') }
        btn8 = view.findViewById(R.id.pin_btn_8)
        btn8.setOnClickListener { _ -> addSymbol('8') }
        btn9 = view.findViewById(R.id.pin_btn_9)
        btn9.setOnClickListener { _ -> addSymbol('9') }

        delBtn = view.findViewById(R.id.pin_btn_remove)
        delBtn.setOnClickListener { _ -> removeSymbol() }

        setupPasswordBtn(view)
    }

    /**
     * Example: the third tap moves counter from 2 to 3 and lights led3. The fourth tap lights
     * led4, then resets counter to 0 before onPinEntered reads the full pin.
     */
    private fun addSymbol(d: Char) {
        pin += d
        updateLeds(++counter)

        if(counter >= pinLength) {
            counter = 0
            onPinEntered()
            // Cleared only after onPinEntered, since both checkPin and the save comparison read
            // pin.
            pin = ""
        }
    }

    /**
     * Does nothing on an empty entry. Example: with counter 3, counter becomes 2, so led2 stays
     * lit and led3 goes dark; going from 1 to 0 clears every LED.
     */
    private fun removeSymbol() {
        if(counter > 0) {
            pin = pin.dropLast(1)
            updateLeds(--counter)
        }
    }

    private fun setupPasswordBtn(view: View) {
        passwordBtn = view.findViewById(R.id.pin_btn_password)
        passwordBtn.setOnClickListener { _ ->
            (activity as View_UI).showPasswordRequestPage((activity as View_UI).m_presenter.getBlockReason())
        }
        // INVISIBLE keeps the button's layout space, so the keypad does not shift between the two
        // flows.
        passwordBtn.visibility = if(usecase == Usecase.CHECK) View.VISIBLE else View.INVISIBLE
    }

    private fun updateScreen() {
        updateLeds(counter)
        title.text = if (usecase == Usecase.CHECK) {
            getString(R.string.pin_check_title)
        } else {
            if(isFirstAttempt) getString(R.string.pin_saving_attempt_1)
            else getString(R.string.pin_saving_attempt_2)
        }
    }

    /**
     * Updates only what one step changes: each case lights LED num and, for 1 and 2, darkens LED
     * num+1 to undo a deletion. Cases 3 and 4 darken nothing above them because counter never
     * rests at 4. Any other value, including 0, darkens all four.
     */
    private fun updateLeds(num: Int) {
        when(num) {
            1 -> {
                led1.setImageResource(R.drawable.pin_led_enabled)
                led2.setImageResource(R.drawable.pin_led_disabled)
            }
            2 -> {
                led2.setImageResource(R.drawable.pin_led_enabled)
                led3.setImageResource(R.drawable.pin_led_disabled)
            }
            3 -> {
                led3.setImageResource(R.drawable.pin_led_enabled)
            }
            4 -> {
                led4.setImageResource(R.drawable.pin_led_enabled)
            }
            else -> {
                led1.setImageResource(R.drawable.pin_led_disabled)
                led2.setImageResource(R.drawable.pin_led_disabled)
                led3.setImageResource(R.drawable.pin_led_disabled)
                led4.setImageResource(R.drawable.pin_led_disabled)
            }
        }
    }

    private fun onPinEntered() {
        if(usecase == Usecase.CHECK) {
            (activity as View_UI).m_presenter.checkPin(pin)
        } else {
            // The first entry is only remembered; updateScreen then swaps the title to the
            // confirmation prompt and clears the LEDs, because counter is 0.
            if(isFirstAttempt) {
                firstAttempt = pin
                isFirstAttempt = false
                updateScreen()
            } else {
                checkCorrectnessOnSavingCase()
            }
        }
    }

    private fun checkCorrectnessOnSavingCase() {
        if(pin == firstAttempt) {
            (activity as View_UI).m_presenter.savePin(pin)
            // After saving, a configured state finishes setup. Otherwise, below Android 11 (API R)
            // the certificate guide is shown, and on newer versions the general guide.
            if((activity as View_UI).m_presenter.getState().configured) {
                (activity as View_UI).m_presenter.onAppConfigured()
            } else if("safedns_v2" == "safedns_v2" && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                (activity as View_UI).showSafe2CertGuidePage()
            } else {
                (activity as View_UI).showGuidePage(null)
            }
        } else {
            Toast.makeText(activity as Context, getString(R.string.toast_incorrect_pin_on_saving), Toast.LENGTH_SHORT).show()
            // On a mismatch, the flow restarts from the first entry; the next four digits
            // overwrite firstAttempt.
            isFirstAttempt = true
            updateScreen()
        }
    }

    /**
     * The cube views are looked up by name on the activity and given the same alpha animation,
     * with cube1 using CUBE_DELAY_2 and cube2 using CUBE_DELAY_1.
     */
    private fun animateCubes() {
        val cube1 = requireActivity().findView("pin_cube1") as ImageView
        val cube2 = requireActivity().findView("pin_cube2") as ImageView
        requireActivity().startAnim(cube1, R.anim.cube_alpha, CUBE_DELAY_2)
        requireActivity().startAnim(cube2, R.anim.cube_alpha, CUBE_DELAY_1)
    }
}
