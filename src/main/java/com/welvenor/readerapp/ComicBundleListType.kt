/*
 * Gson TypeToken whose type lets Gson parse a JSON array into a List<ComicBundle>.
 */
package com.welvenor.readerapp

import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.models.ComicBundle

class ComicBundleListType internal constructor() : TypeToken<List<ComicBundle>>() { }
