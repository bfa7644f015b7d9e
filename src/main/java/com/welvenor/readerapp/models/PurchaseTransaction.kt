/*
 * Records a store purchase, with the payment provider defaulting to "Android".
 */
package com.welvenor.readerapp.models

class PurchaseTransaction(val ProductID:String,val TransactionID:String,val PaymentProvider:String = "Android") {
}
