package com.garvorix.laetle

import java.util.Calendar

/**
 * The clock that practice sessions and the session hub read, so due dates have one source.
 */
interface TimeProvider {
    fun getCurrentTimeMillis(): Long
    fun getCurrentCalendar(): Calendar
}

/**
 * The system clock in the device's time zone.
 */
class RealTimeProvider : TimeProvider {
    override fun getCurrentTimeMillis(): Long = System.currentTimeMillis()
    override fun getCurrentCalendar(): Calendar = Calendar.getInstance()
}
