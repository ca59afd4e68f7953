/*
 * Pairs a word with its review schedule and session flags.
 */
package com.garvorix.laetle

data class ReviewItem(
    val word: WordItem,
    var nextReviewDate: Long,
    var reviewInterval: Int,
    var failedInSession: Boolean = false,
    var toReview: Boolean = true
)
