/*
 * Wraps one ProgressDialog that is created with the activity context and reused for every show.
 * show turns a reason code into a message string and displays it under a fixed title. hide
 * dismisses the dialog again.
 */
package com.example.prototype.UI.Misc;

import android.app.ProgressDialog;
import android.content.Context;

import com.example.prototype.R;

public class LoadingDialog
{
    // ***** CONSTRUCTOR *****
    public LoadingDialog(Context context)
    {
        m_context = context;
        m_dialog = new ProgressDialog(m_context);
    }

    // ***** METHODS *****
    public void show(int reason_id)
    {
        // An id with no matching case reaches default and keeps this initial non-null value, so
        // the dialog is still shown with the title and this message.
        String reason_msg = "";
        switch (reason_id)
        {
            case REASON_INIT:
            {
                reason_msg = m_context.getString(R.string.loading_dialog_reason_init);
                break;
            }
            case REASON_API_SIGN_IN:
            {
                reason_msg = m_context.getString(R.string.loading_dialog_reason_api_sign_in);
                break;
            }
            case REASON_API_REGISTER:
            {
                reason_msg = m_context.getString(R.string.loading_dialog_reason_api_register);
                break;
            }
            case REASON_API_PASSWORD_REQUEST:
            {
                reason_msg = m_context.getString(R.string.loading_dialog_reason_api_password_request);
                break;
            }
            case REASON_API_CHECK_VERSION:
            {
                reason_msg = m_context.getString(R.string.loading_dialog_reason_api_check_version);
                break;
            }
            case REASON_DEFAULT:
            {
                // The generic reason reuses the title string as the message, so title and body
                // read the same.
                reason_msg = m_context.getString(R.string.loading_dialog_title);
                break;
            }
            default:
            {
                break;
            }
        }
        showDialog(reason_msg);
    }
    private void showDialog(String reason_msg)
    {
        if (reason_msg != null)
        {
            String title = m_context.getString(R.string.loading_dialog_title);
            m_dialog.setTitle(title);
            m_dialog.setMessage(reason_msg);
            // With cancelable false, the back key and outside touches do not close the dialog;
            // only hide does.
            m_dialog.setCancelable(false);
            m_dialog.show();
        }
    }
    public void hide()
    {
        // Dismisses the single shared dialog, so a later show displays that same instance again.
        m_dialog.dismiss();
    }

    // ***** FIELDS *****
    // REASONS
    public static final int REASON_INIT = 0;
    public static final int REASON_API_SIGN_IN = 1;
    public static final int REASON_API_REGISTER = 2;
    public static final int REASON_API_PASSWORD_REQUEST = 3;
    public static final int REASON_API_CHECK_VERSION = 4;
    public static final int REASON_DEFAULT = 5;

    private final Context m_context; // 'm_context' must be an activity context.
    /**
     * Created once in the constructor and reused, so repeated show calls update and redisplay one
     * dialog rather than stacking new ones.
     */
    private final ProgressDialog m_dialog;
}
