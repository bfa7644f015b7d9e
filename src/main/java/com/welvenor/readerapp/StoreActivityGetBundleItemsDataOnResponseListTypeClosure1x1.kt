package com.welvenor.readerapp

import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.models.ComicBundle

class StoreActivityGetBundleItemsDataOnResponseListTypeClosure1x1 internal constructor() : TypeToken<List<ComicBundle>>() { }
