/*
 * Names the three reading modes: BookMode, ScrollMode and NormalMode.
 */
package com.welvenor.readerapp

enum class ReadingMode {
    BookMode,
    ScrollMode,
    NormalMode
}
