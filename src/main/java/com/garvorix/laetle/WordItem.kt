/*
 * Holds one word with its gender, optional translation and example sentences, plus a mutable count
 * of correct answers.
 */
package com.garvorix.laetle

data class WordItem(
    val word: String,
    val gender: String,
    val translation: String = "",
    val exampleFr: String = "",
    val exampleEn: String = "",
    var correctCount: Int = 0 // Standard ist 0 richtige Antworten
)
