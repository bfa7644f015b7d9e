/*
 * Holds an account's download limit and its maxShownRatingKey.
 */
package com.welvenor.readerapp.models

class AccountSettings(val downloadLimit: Int, val maxShownRatingKey: String) {
}
