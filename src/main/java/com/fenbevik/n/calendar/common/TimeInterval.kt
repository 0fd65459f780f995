/*
 * Interval choices whose value is the length in minutes, from 1 to 30.
 */
package com.fenbevik.n.calendar.common

enum class TimeInterval(val value: Int) {
  ONE_MINUTES(1),
  FIVE_MINUTES(5),
  TEN_MINUTES(10),
  FIFTEEN_MINUTES(15),
    THIRTY_MINUTES(30)
}
