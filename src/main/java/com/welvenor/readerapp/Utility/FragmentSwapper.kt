/*
 * Shows one fragment at a time in a single container view of an activity. set removes every
 * fragment whose view sits directly in that container, then adds the new fragment in the same
 * transaction. It commits the transaction and flushes it right away. clear is set(null), which
 * just empties the container.
 */
package com.welvenor.readerapp.Utility

import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

class FragmentSwapper(val activity: AppCompatActivity, private val containerViewId: Int) {
    init {
        Log.d("FragmentSwapper", "Creating Fragment Swapper")
    }

    /**
     * Sets the current fragment being used by the activity
     *
     * Pass a null fragment to clear the current fragment
     */
    fun set(fragment: Fragment?) {
        Log.d("FragmentSwapper", "Set fragment")
        val fragmentManager = activity.supportFragmentManager

        // No fragments exist and none was passed, so there is nothing to remove or add.
        if (fragment == null && fragmentManager.fragments.size == 0) return

        fragmentManager.beginTransaction().let { transaction ->
            fragmentManager.fragments.forEach { frag ->
                if (frag.view != null) {
                    // Fragments whose view is not created yet, or whose view sits in a different
                    // parent, are left in place.
                    if ((frag.view!!.parent as ViewGroup).id == containerViewId) {
                        transaction.remove(frag)
                    }
                }
            }

            if (fragment != null) {
                transaction.add(containerViewId, fragment)
            }

            // This commit does not throw if the activity has already saved its state, but the
            // change can then be lost on restore.
            transaction.commitAllowingStateLoss()

            // This forces the queued transaction to run now rather than later.
            activity.runOnUiThread {
                fragmentManager.executePendingTransactions()
            }
        }
    }

    fun clear() {
        Log.d("FragmentSwapper", "Clear fragment")
        set(null)
    }
}
