@file:JvmName("CreatorsFragmentKt")

package com.welvenor.readerapp.Fragments

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
