/*
 * A dialog that asks for a birth date, counts whole years up to today, and passes the user only at
 * REQUIRED_AGE or above. On confirm, the result goes either to the target fragment's
 * onActivityResult as an "ageVerified" extra, or to the host activity as a RequiresAgeCheck. The
 * choice between the two depends on the isFragment flag. That flag lives in the arguments bundle,
 * so a dialog the system recreates keeps the same mode. onResume stretches the dialog to full
 * width.
 */
package com.welvenor.readerapp.Fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.welvenor.readerapp.Interfaces.RequiresAgeCheck
import com.welvenor.readerapp.R

import java.time.LocalDate
import java.time.Period

class AgeCheckFragment(isFragment: Boolean = false) : DialogFragment() {
    var ageVerified = false
    /**
     * Read from the arguments on each access rather than from the constructor parameter, so a
     * recreated dialog uses the saved value.
     */
    val isFragment: Boolean
        get() = requireArguments().getBoolean("isFragment")
    val REQUIRED_AGE = 13

    // Kept in the arguments, for the dialog that the system recreates (its saved arguments replace these)
    init {
        arguments = Bundle().apply { putBoolean("isFragment", isFragment) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val myView = inflater!!.inflate(R.layout.fragment_agechecker, container, false)

        val mArgs = arguments

        myView.findViewById<TextView>(R.id.confirmBtn).setOnClickListener(){
            ageVerified = isUserOldEnough(myView)
            val resultIntent = Intent()
            resultIntent.putExtra("ageVerified", ageVerified)
            if (isFragment){
                // Result code is always 1, whatever the outcome, and the outcome is only in the
                // extra. If targetFragment is null, nothing is delivered but the dialog is still
                // dismissed.
                targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
                dismiss()
            }
            if (!isFragment){
                // The host activity must implement RequiresAgeCheck, or this cast throws. The
                // dialog is dismissed before the callback runs.
                val check = activity as RequiresAgeCheck
                dismiss()
                check.onAgeCheckDone(ageVerified)
            }

        }

        return myView
    }

    /**
     * Period.between counts only completed years, so someone one day short of their 13th birthday
     * gets 12. A future date gives a negative age.
     */
    fun getAge(year: Int, month: Int, day: Int): Int {
        return Period.between(
            LocalDate.of(
                year,
                month,
                day
            ), LocalDate.now()
        ).years
    }
    private fun isUserOldEnough(myView: View): Boolean {
        var age = 0
        val datePicker = myView.findViewById<DatePicker>(R.id.ageDatePicker)
        val year = datePicker.year
        // DatePicker months start at 0 and LocalDate months at 1, so picker month 0 becomes
        // January, 1.
        val month = datePicker.month + 1
        val day = datePicker.dayOfMonth

        age = getAge(year,month, day)

        Log.i("AgeCheck", "User is $age years old")
        // The bound is inclusive: an age of exactly 13 passes.
        if (age >= REQUIRED_AGE){
            return true
        }
        return false


    }
    override fun onResume() { //set width of fullscreen
        super.onResume()
        // Needs a showing dialog with a window. The attributes are WindowManager.LayoutParams, so
        // the cast back succeeds, and reassigning them is what applies the new width.
        val params: ViewGroup.LayoutParams = dialog!!.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes = params as android.view.WindowManager.LayoutParams
    }
}
