package com.welvenor.readerapp

import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.models.Comic

// For Json conversions
class ComicListType : TypeToken<List<Comic>>() {
    // No additional logic needed, just serves as a wrapper for List<Comic> type.
}
