/*
 * Static helpers that build an AlertDialog and show it at once. Callers learn of a user's choice
 * only through the lambdas they pass in. The confirming or accepting button sits in the negative
 * slot, and forAction adds a Close button in the positive slot. The variants differ in whether
 * cancelling is allowed and whether it triggers a callback.
 */
package com.welvenor.readerapp.Utility

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import java.io.IOException

class AlertGen {
    companion object {
        /**
         * Close and cancelling only log. onAccept runs only from the button labelled
         * acceptButtonName and receives the dialog and the button index as untyped values.
         */
        fun forAction (context: Context, title: String, message: String, acceptButtonName: String, onAccept : (Any, Any) -> Unit){
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Close", DialogInterface.OnClickListener{ di, i ->
                    Log.d("AlertGen","Closed... Dialog: $di; Which: $i")
                })
                .setOnCancelListener { di ->
                    Log.d("AlertGen", "Cancelled... Dialog: $di")
                }
                .setNegativeButton(acceptButtonName, DialogInterface.OnClickListener { dialog, which ->
                    onAccept(dialog, which)
                })
                .show()
        }
        /**
         * The builder leaves the dialog cancelable, so dismissing it by back press or an outside
         * tap skips onOk; onOk runs only from the button.
         */
        fun confirm(context: Context, title: String, message: String, confirmButtonName : String = "OK", onOk : ((dialog: DialogInterface, which: Int) -> Unit)? = null){
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(confirmButtonName, DialogInterface.OnClickListener { dialog, which ->
                    Log.d("AlertGen", "User clicked OK.")
                    if (onOk != null) {
                        onOk(dialog, which)
                    }
                })
                .show()
        }

        /**
         * setCancelable(false) ignores back presses and outside taps, so the user must press the
         * button, and that button is where onOk runs.
         */
        fun confirmWithoutCancel(context: Context, title: String, message: String, confirmButtonName : String = "OK", onOk : ((dialog: DialogInterface, which: Int) -> Unit)? = null){
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(confirmButtonName, DialogInterface.OnClickListener { dialog, which ->
                    Log.d("AlertGen", "User clicked OK.")
                    if (onOk != null) {
                        onOk(dialog, which)
                    }
                })
                .show()
        }

        /**
         * The dialog has no buttons, so it closes by cancelling, and then runs from the cancel
         * listener on that dismissal.
         */
        fun unkownError(context: Context, ex : IOException, then : () -> Unit = {}){
            Log.w("AlertGen", "Alerting to failure caused by IO Exception from context: ${context.javaClass}", ex)
            AlertDialog.Builder(context)
                .setTitle("Connection failed.")
                .setMessage("Please check your internet connectivity.")
                .setOnCancelListener { di ->
                    Log.d("AlertGen", "Cancelled... Dialog: $di")
                    then()
                }
                .show()
        }
        /**
         * Shows a fixed server-failure message with no buttons and no callback; the user closes it
         * by cancelling.
         */
        fun unkownError(context: Context, responseCode : Int){
            AlertDialog.Builder(context)
                .setTitle("Server did not respond!")
                .setMessage("Something went wrong here. Please try again later.")
                .show()
        }
        /**
         * Shows the given text under a fixed title with no buttons or callback.
         */
        fun toDo(context: Context, text : String){
            AlertDialog.Builder(context)
                .setTitle("TO DO:")
                .setMessage(text)
                .show()
        }
    }
}
