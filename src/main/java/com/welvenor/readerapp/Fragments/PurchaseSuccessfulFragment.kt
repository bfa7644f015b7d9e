/*
 * Alert dialog confirming a purchase. It logs the comicID argument and shows the title argument.
 * OK dismisses the dialog; My Books opens MyBooksActivity.
 */
package com.welvenor.readerapp.Fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.welvenor.readerapp.MyBooksActivity

class PurchaseSuccessfulFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both values come from the arguments bundle. Without a title, the message shows the word
        // null in its place.
        val title = arguments?.getString("title")
        Log.i("PurchaseSuccessful", "Purchased comic ${arguments?.getString("comicID")}")
        return AlertDialog.Builder(requireContext())
            .setTitle("Purchase successful!")
            .setMessage("$title is now in My Books.")
            .setPositiveButton("OK") { _, _ -> dismiss() }
            .setNegativeButton("My Books") { _, _ ->
                startActivity(Intent(requireContext(), MyBooksActivity::class.java))
            }
            .create()
    }
}
