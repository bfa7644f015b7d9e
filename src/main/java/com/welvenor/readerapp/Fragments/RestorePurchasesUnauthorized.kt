/*
 * The auth-failure counterpart ignores the failure reason and sends the held purchase list to
 * updatePurchasesInBackend with false. The list must be set before this runs.
 */
package com.welvenor.readerapp.Fragments

import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.models.PurchaseTransaction

import java.util.concurrent.atomic.AtomicReference

internal class RestorePurchasesUnauthorized(val fragment: BillingFragment, val newList: AtomicReference<ArrayList<PurchaseTransaction>?>) : ((LoginManager.AuthFailReason) ->  Unit) {
    override fun invoke(it: LoginManager.AuthFailReason) {
        fragment.updatePurchasesInBackend(newList.get()!!, false)
    }
}
