/*
 * Displays the privacy_policy resource as HTML-rendered text in the fragment_long_text layout,
 * with scrolling and clickable links; when the text read is empty, an error line is shown instead.
 */
package com.example.prototype.UI.Fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.example.prototype.R
import com.example.prototype.Utilities

class LongTextFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_long_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view is already inflated here, so the content TextView lookup can find it.
        showContent(view, "privacy_policy")
    }

    private fun showContent(view: View, filename: String) {
        val content: TextView = view.findViewById(R.id.content)
        content.movementMethod = ScrollingMovementMethod()
        // Replaces the line above; LinkMovementMethod extends ScrollingMovementMethod, so the text
        // still scrolls while links respond to taps.
        content.movementMethod = LinkMovementMethod()

        val data = Utilities.readResource(filename)

        if (data.isNotEmpty()) {
            content.text = Utilities.fromHtml(data)
        } else {
            content.text = "Error: can't show document ..."
        }

    }
}
