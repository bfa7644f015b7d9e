/*
 * Contract for an activity that exposes a single goBack action.
 */
package com.welvenor.readerapp.Interfaces

interface GoBackActivity {
    fun goBack()
}
