/*
 * Callback that receives an age check result, true when old enough.
 */
package com.welvenor.readerapp.Interfaces

interface RequiresAgeCheck {
    fun onAgeCheckDone(isOldEnough : Boolean)
}
