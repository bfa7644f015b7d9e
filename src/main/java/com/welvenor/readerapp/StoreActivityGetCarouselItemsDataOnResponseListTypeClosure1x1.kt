package com.welvenor.readerapp

import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.models.Carousel

class StoreActivityGetCarouselItemsDataOnResponseListTypeClosure1x1 internal constructor() : TypeToken<List<Carousel>>() { }
