/*
 * Dialog shown over LoginActivity after a failed sign-in, offering an FAQ page, a password reset
 * and a close button. Every exit goes through dismiss, and onDismiss then re-enables the
 * activity's locker. The host must therefore be a LoginActivity, and curActivity must be set in
 * onCreateView before any dismissal.
 */
package com.welvenor.readerapp.Fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.welvenor.readerapp.LoginActivity
import com.welvenor.readerapp.R

class SignInErrorFragment : DialogFragment() {
    lateinit var curActivity: LoginActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewRet = inflater.inflate(R.layout.fragment_signin_error, container, true)
        Log.d("SignInErrorFragment", "Sign In Error fragment opened.")
        // This cast throws if the dialog is hosted by any other activity.
        curActivity = activity as LoginActivity
        viewRet.findViewById<TextView>(R.id.faqLinkText).setOnClickListener {
            // Opens the FAQ address with ACTION_VIEW and leaves the choice of app to the system.
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://publisher.example/app-faq/")
            ))
        }
        // The underline markup makes the text look like a link.
        val str = HtmlCompat.fromHtml("<u>See FAQ for more information.</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        viewRet.findViewById<TextView>(R.id.faqLinkText).text = str
        viewRet.findViewById<TextView>(R.id.resetPasswordBtn).setOnClickListener {
            curActivity.goToForgotPassWord()
            dismiss()
        }
        viewRet.findViewById<TextView>(R.id.closeBtn).setOnClickListener {
            dismiss()
        }
        return viewRet
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal path, including both buttons.
        curActivity.locker.reEnable()
    }
}
