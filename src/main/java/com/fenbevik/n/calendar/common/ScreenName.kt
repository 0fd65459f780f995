/*
 * Five screen identifiers for adding, editing or copying events and templates.
 */
package com.fenbevik.n.calendar.common

enum class ScreenName {
    AddEvent, EditEvent, CopyEvent, AddTemplates, EditTemplates
}
