/*
 * Bottom navigation bar shared by the store, search, my-books and account screens. When its view
 * is created it checks which of those four activities hosts it. That activity's button is
 * highlighted and disabled, and every other button gets a listener that starts its own activity.
 * The bar's background shows whether InkyPenAPI reports developer mode, and it is set again on
 * every resume.
 */
package com.welvenor.readerapp.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.welvenor.readerapp.AccountActivity
import com.welvenor.readerapp.InkyPenAPI
import com.welvenor.readerapp.MyBooksActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.SearchActivity
import com.welvenor.readerapp.StoreActivity

class MenuBarFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("MenuBarFragment", "onCreateView")
        // The view is inflated without attaching, because the fragment manager adds it to the
        // container itself.
        var view = inflater.inflate(R.layout.fragment_menubar, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("MenuBarFragment","onViewCreated")

        // These lookups feed only the else branches; the highlight branches look up the same
        // buttons again alongside their labels.
        val storeButton = requireView().findViewById<ImageButton>(R.id.menuStoreButton)
        val searchButton = requireView().findViewById<ImageButton>(R.id.menuSearchButton)
        val myBooksButton = requireView().findViewById<ImageButton>(R.id.menuMyBooksButton)
        val accountButton = requireView().findViewById<ImageButton>(R.id.menuAccountButton)

        // Each of the four checks runs on its own, so exactly one branch highlights at most. For
        // example, with SearchActivity as host, search is highlighted and store, my books and
        // account get listeners. If the host is none of the four, all four get listeners.
        if (activity is StoreActivity) {
            Log.d("MenuBarFragment","This is a Store activity")
            var menuButton =  requireView().findViewById<ImageButton>(R.id.menuStoreButton)
            var menuText = requireView().findViewById<TextView>(R.id.menuStoreText)
            this.highlightButton(menuButton, menuText)
        } else {
            storeButton.setOnClickListener {
                Log.d("MenuBarFragment","Store Button")
                goToActivity(StoreActivity::class.java)
            }
        }
        if (activity is SearchActivity) {
            Log.d("MenuBarFragment","This is a Store activity")
            var menuButton =  requireView().findViewById<ImageButton>(R.id.menuSearchButton)
            var menuText = requireView().findViewById<TextView>(R.id.menuSearchText)
            this.highlightButton(menuButton, menuText)
        } else {
            searchButton.setOnClickListener {
                Log.d("MenuBarFragment","Search Button")
                goToActivity(SearchActivity::class.java)
            }
        }
        if (activity is MyBooksActivity) {
            Log.d("MenuBarFragment","This is a Store activity")
            var menuButton =  requireView().findViewById<ImageButton>(R.id.menuMyBooksButton)
            var menuText = requireView().findViewById<TextView>(R.id.menuMyBooksText)
            this.highlightButton(menuButton, menuText)
        } else {
            myBooksButton.setOnClickListener {
                Log.d("MenuBarFragment","MyBooks Button")
                goToActivity(MyBooksActivity::class.java)
            }
        }
        if (activity is AccountActivity) {
            Log.d("MenuBarFragment","This is a Store activity")
            var menuButton =  requireView().findViewById<ImageButton>(R.id.menuAccountButton)
            var menuText = requireView().findViewById<TextView>(R.id.menuAccountText)
            this.highlightButton(menuButton, menuText)
        } else {
            accountButton.setOnClickListener {
                Log.d("MenuBarFragment","Account Button")
                goToActivity(AccountActivity::class.java)
            }
        }
        // onResume also runs after this, so the colour is set once here when the view first exists
        // and again on resume.
        setDevModeColor()
    }

    override fun onResume() {
        super.onResume()
        // Repeating the check here picks up a developer-mode change made while another screen was
        // in front.
        setDevModeColor()
    }

    /**
     * Both branches paint the same frame, choosing only the colour resource, and requireView means
     * this must only run while the fragment has a view.
     */
    fun setDevModeColor(){
        return if (InkyPenAPI.isDeveloperMode()){
            requireView().findViewById<FrameLayout>(R.id.menuBarFrame).setBackgroundColor(this.resources.getColor(R.color.devModeColor))
        }else{
            requireView().findViewById<FrameLayout>(R.id.menuBarFrame).setBackgroundColor(this.resources.getColor(R.color.menuBarBackground))
        }
    }

    // Assuming all buttons are within a FrameLayout, a LinearLayout, and then each name Text.
    private fun highlightButton(menuButton:ImageButton, menuText: TextView) {

        // The three !! calls throw if the fragment is not attached to an activity, but this runs
        // from onViewCreated, when it is.
        menuButton.background = activity!!.getDrawable(R.drawable.idw_menubtn)
        menuButton.setColorFilter(activity!!.getColor(R.color.menuButtonTextHighlighted));
        menuText.setTextColor(activity!!.getColor(R.color.menuButtonTextHighlighted))
        // Disabling the button blocks taps on the current screen's entry, which was also given no
        // click listener.
        menuButton.setEnabled(false);
        Log.d("MENU","Layout type" + (menuButton.parent as FrameLayout).getLayoutParams().javaClass)
        // Requires the button's parent to be a FrameLayout laid out inside a LinearLayout; any
        // other parent or params type throws ClassCastException here.
        val params = (menuButton.parent as FrameLayout).getLayoutParams() as LinearLayout.LayoutParams
        (menuButton.parent as FrameLayout).background = activity!!.getDrawable(R.drawable.idw_menubtn_shadow)
        // The parent's top margin moves into the button's top padding. With topMargin 8 and
        // paddingTop 4, padding becomes 12 and the margin 0, so the highlighted cell reaches the
        // bar's top edge while its icon sits at the same height.
        val margin = params.topMargin
        menuButton.setPadding(menuButton.paddingLeft,menuButton.paddingTop + margin,menuButton.paddingRight,menuButton.paddingBottom)
        params.topMargin = 0
    }

    private fun <T> goToActivity(x: Class<T>) {
        try{
            // If the fragment has been detached, activity!! throws NullPointerException; it is
            // caught and logged, so the tap does nothing.
            startActivity(Intent(activity!! as Context, x));
        }
        catch(e: NullPointerException){
            Log.e("MenuBarFragment", "Repeat of issue #1314.")
        }
    }
}
