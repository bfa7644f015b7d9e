/*
 * Gson TypeToken whose type lets Gson parse a JSON array into a List<Carousel>.
 */
package com.welvenor.readerapp

import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.models.Carousel

class CarouselListType internal constructor() : TypeToken<List<Carousel>>() { }
