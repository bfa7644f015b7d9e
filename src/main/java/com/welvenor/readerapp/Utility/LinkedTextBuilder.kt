/*
 * Turns plain text into a styled SpannableString and puts it on a TextView. A caller creates the
 * builder with the full text and calls addHighlight or addLink for each substring. Each call finds
 * the first match, such as "up" in "Sign up now" at 5 to 7, and sets a colour or click span there.
 * bindToTextView then puts the spannable on the view and enables link taps. changeToLink wraps
 * this sequence to turn a TextView's whole current text into one link.
 */
package com.welvenor.readerapp.Utility

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

class LinkedTextBuilder(val text: String,
                        val highlightColor: Int = Color.GREEN,
                        val linkColor: Int = Color.parseColor("#4190F6")) {

    /**
     * Every highlight and link is a span on this one spannable, so spans added by separate calls
     * add up.
     */
    private val spannable = SpannableString(text)
    private var linkAdded = false


    fun addHighlight(hlText: String) {
        val foregroundColorSpan: ForegroundColorSpan = ForegroundColorSpan(highlightColor)
        // Only the first occurrence is marked. If hlText is absent, indexOf gives -1 and setSpan
        // throws IndexOutOfBoundsException.
        val indexFirst = text.indexOf(hlText)
        val indexLastPlus = indexFirst + hlText.length
        spannable.setSpan(foregroundColorSpan, indexFirst, indexLastPlus, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun addLink(linkText: String, onClickLink: (View) -> Unit) {
        val clickableSpan = object: ClickableSpan() {
                                    override fun onClick(widget: View) {
                                        System.out.println("Clicked!")
                                        onClickLink(widget)
                                    }

                                    // This draws the link in linkColor with no underline instead
                                    // of the default link style.
                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        ds.color = linkColor
                                        ds.isUnderlineText = false
                                    }

                }
        // As with highlights, only the first match is linked, and text that is not found makes
        // setSpan throw.
        val indexFirst = text.indexOf(linkText)
        val indexLastPlus = indexFirst + linkText.length
        spannable.setSpan(clickableSpan, indexFirst, indexLastPlus, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        linkAdded = true
    }

    fun bindToTextView(textView: TextView) {
        textView.text = spannable
        // Without LinkMovementMethod, taps never reach the ClickableSpan's onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        /**
         * The whole current text becomes a single link spanning from 0 to its length.
         */
        fun changeToLink(view: TextView, onClickLink: (View) -> Unit) {
            val fullText = view.text.toString()

            val linkedTextBuilder = LinkedTextBuilder(view.text.toString())
            linkedTextBuilder.addLink(fullText, onClickLink)
            linkedTextBuilder.bindToTextView(view)
        }
    }
}
