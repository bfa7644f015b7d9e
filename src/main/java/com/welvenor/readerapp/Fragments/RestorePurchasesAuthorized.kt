/*
 * When run, this callback sends the list held in the AtomicReference to updatePurchasesInBackend
 * with true. The list must be set first, or !! throws.
 */
package com.welvenor.readerapp.Fragments

import com.welvenor.readerapp.models.PurchaseTransaction

import java.util.concurrent.atomic.AtomicReference

internal class RestorePurchasesAuthorized(val fragment: BillingFragment, val newList: AtomicReference<ArrayList<PurchaseTransaction>?>) : (() ->  Unit) {
    override fun invoke() {
        fragment.updatePurchasesInBackend(newList.get()!!, true)
    }
}
