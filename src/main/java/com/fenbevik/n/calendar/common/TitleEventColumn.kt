/*
 * Names the event fields, one constant for each column.
 */
package com.fenbevik.n.calendar.common

enum class TitleEventColumn {
    Title,
    Color,
    AllDay,
    StartTime,
    EndTime,
    RRule,
    XDate,
    Alert,
    Place,
    UrlEvent,
    Note
}
