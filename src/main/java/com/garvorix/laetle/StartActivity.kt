package com.garvorix.laetle

/**
 * Top-level, so it outlives activity instances; each word is stored once.
 */
val sessionFailedWords = mutableSetOf<String>()    // Failed words in current session
