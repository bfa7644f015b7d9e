/*
 * Links a purchased comic id to the product id it was bought under.
 */
package com.welvenor.readerapp.models

class PurchasedItem(val comicID:Int,val productID:String) {
}
