/*
 * A guide page that downloads a certificate and installs it when OK is tapped, then, unless opened
 * for the certificate step alone, moves to the device-admin guide. The option is read only when
 * the view is built and when the download finishes, so setOption has to be called before the page
 * is shown for the cancel link and the follow-up step to match it.
 */
package com.example.prototype

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.prototype.UI.Fragments.GuideFragment.TypeId
import com.example.prototype.UI.View_UI

class SafeV2_CertGuideFragment : Fragment() {
    /**
     * Stays null unless setOption is called; null is handled like any option other than
     * CERTIFICATE, so cancel is shown and the page moves on after installing.
     */
    private var m_option: TypeId? = null

    fun setOption(option: TypeId) {
        m_option = option
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The layout is found by name at run time; getIdentifier returns 0 when no resource has
        // that name.
        val layoutId = resources.getIdentifier("safe2_fragment_guide_1", "layout", requireActivity().packageName)
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupOkBtn(view)
        setupCancelBtn(view)
    }
    
    private fun setupOkBtn(view: View) {
        val okBtn = view.findViewById<Button>(R.id.guide_ok_button)
        okBtn.setOnClickListener {
            (activity as View_UI).m_presenter.suspendAppLaunchWatchdog()
            val url = resources.getString(R.string.guide_certificate_url)
            val filename = resources.getString(R.string.certificate_filename)
            Utilities.downloadFile(url, null, filename) {
                // A page left before the download finished installs nothing.
                if (activity == null) return@downloadFile
                // The file is looked up in the app's files directory under the same filename that
                // was passed to downloadFile.
                val out_file = requireActivity().filesDir.path + "/" + filename
                Utilities.installCertificate(out_file)
                // When the page was opened for the certificate step alone, it stays put after
                // installing; otherwise, after a one-second delay, it moves on to the device-admin
                // guide, unless the page has been left by then.
                if(m_option != TypeId.CERTIFICATE){
                    Handler().postDelayed({
                        (activity as? View_UI)?.showGuidePage(TypeId.DEVICE_ADMIN)
                    }, 1000)
                }
            }
        }
    }
    
    private fun setupCancelBtn(view: View) {
        val cancelBtn = view.findViewById<TextView>(R.id.guide_cancel_TV)
        cancelBtn.visibility = if (m_option == TypeId.CERTIFICATE) View.GONE else View.VISIBLE
        cancelBtn.setOnClickListener {
            (activity as View_UI).showGuidePage(TypeId.DEVICE_ADMIN)
        }
    }
}
