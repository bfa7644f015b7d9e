package com.welvenor.readerapp

import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.models.Page

// For Json conversions of a comic's page list
class PageListType : TypeToken<List<Page>>() { }
