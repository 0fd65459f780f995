/*
 * Lists the label text sizes. Each entry gives FontSizeModel a name string and three dimension
 * resources, for day titles, event titles and remaining-events labels. The entry's ordinal is the
 * stored setting index.
 */
package com.fenbevik.n.calendar.common

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.models.FontSizeModel

/**
 * Label text sizes, in the order of the stored KEY_SETTING_FONT_SIZE index (MediumDefault = 2).
 */
enum class TextSizeEnum(val fontSizeModel: FontSizeModel) {
    XSmall(FontSizeModel(R.string.text_size_xsmall, R.dimen.day_title_size_xsmall, R.dimen.event_title_size_xsmall, R.dimen.event_remaining_size_xsmall)),
    Small(FontSizeModel(R.string.text_size_small, R.dimen.day_title_size_small, R.dimen.event_title_size_small, R.dimen.event_remaining_size_small)),
    /**
     * Ordinal 2 is the default. Reordering or inserting entries changes which size a stored index
     * selects.
     */
    MediumDefault(FontSizeModel(R.string.text_size_medium, R.dimen.day_title_size_medium, R.dimen.event_title_size_medium, R.dimen.event_remaining_size_medium)),
    Large(FontSizeModel(R.string.text_size_large, R.dimen.day_title_size_large, R.dimen.event_title_size_large, R.dimen.event_remaining_size_large)),
    XLarge(FontSizeModel(R.string.text_size_xlarge, R.dimen.day_title_size_xlarge, R.dimen.event_title_size_xlarge, R.dimen.event_remaining_size_xlarge)),
}
