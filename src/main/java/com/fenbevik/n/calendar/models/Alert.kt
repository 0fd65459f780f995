/*
 * Two enums list the alert offsets offered for timed events and for all-day events. Each entry
 * pairs a stored id with a minute count, where NONE uses -1 and EVERY_TIME uses 0. Titles come
 * from string arrays indexed by the entry's ordinal, so those arrays must follow declaration
 * order. Companion helpers convert between ordinals and ids, which differ because ids do not
 * follow declaration order.
 */
package com.fenbevik.n.calendar.models

import android.content.Context
import com.fenbevik.n.calendar.R

class Alert {
    /**
     * Entries run in ascending minutes but ids do not: ONE_MINUTES has ordinal 2 and id 20, so an
     * ordinal must never be stored where an id is expected.
     */
    enum class NormalAlertTimeEnum(val id: Int, val minutes: Int) {
        NONE(id = 0, minutes = -1),
        EVERY_TIME(id = 1, minutes = 0),
        ONE_MINUTES(id = 20, minutes = 1),
        THREE_MINUTES(id = 21, minutes = 3),
        FIVE_MINUTES(id = 2, minutes = 5),
        TEN_MINUTES(id = 3, minutes = 10),
        FIFTEEN_MINUTES(id = 4, minutes = 15),
        TWENTY_MINUTES(id = 5, minutes = 20),
        THIRTY_MINUTES(id = 6, minutes = 30),
        FORTY_FIVE_MINUTES(id = 22, minutes = 45),
        ONE_HOUR(id = 7, minutes = 60),
        TWO_HOURS(id = 8, minutes = 120),
        THREE_HOURS(id = 9, minutes = 180),
        FOUR_HOURS(id = 10, minutes = 240),
        FIVE_HOURS(id = 11, minutes = 300),
        SIX_HOURS(id = 12, minutes = 360),
        SEVEN_HOURS(id = 23, minutes = 420),
        EIGHT_HOURS(id = 24, minutes = 480),
        NINE_HOURS(id = 13, minutes = 540),
        TEN_HOURS(id = 25, minutes = 600),
        ELEVEN_HOURS(id = 26, minutes = 660),
        TWELVE_HOURS(id = 14, minutes = 720),
        THIRTEEN_HOURS(id = 27, minutes = 780),
        FOURTEEN_HOURS(id = 28, minutes = 840),
        FIFTEEN_HOURS(id = 29, minutes = 900),
        SIXTEEN_HOURS(id = 30, minutes = 960),
        SEVENTEEN_HOURS(id = 31, minutes = 1020),
        EIGHTEEN_HOURS(id = 15, minutes = 1080),
        NINETEEN_HOURS(id = 32, minutes = 1140),
        TWENTY_HOURS(id = 33, minutes = 1200),
        TWENTY_ONE_HOURS(id = 34, minutes = 1260),
        TWENTY_TWO_HOURS(id = 35, minutes = 1320),
        TWENTY_THREE_HOURS(id = 36, minutes = 1380),
        ONE_DAY(id = 17, minutes = 1440),
        TWO_DAYS(id = 18, minutes = 2880),
        THREE_DAYS(id = 19, minutes = 4320),
        SEVEN_DAYS(id = 37, minutes = 10080);

        /**
         * Joins the list and suffix elements at this ordinal. If either array is too short, it
         * returns an empty string instead of throwing. FIVE_MINUTES has ordinal 4, so the fifth
         * element of each array is used.
         */
        fun getTitleNormal(context: Context): String {
            val resourceListArray = context.resources.getStringArray(R.array.alert_array)
            val resourceSuffixArray = context.resources.getStringArray(R.array.alert_array_suffix)
            return if (ordinal in resourceListArray.indices && ordinal in resourceSuffixArray.indices) {
                "${resourceListArray[ordinal]}${resourceSuffixArray[ordinal]}"
            } else {
                ""
            }
        }

        companion object {
            /**
             * Output follows declaration order, not input order. Unmatched values are dropped and
             * duplicates collapse. Example: [4, 2] gives ONE_MINUTES then FIVE_MINUTES, so [20,
             * 2].
             */
            fun getIdsFromOrdinal(listIndexOption: ArrayList<Int>): ArrayList<Int> {
                return ArrayList(values().filter { listIndexOption.contains(it.ordinal) }.map { it.id })
            }

            /**
             * Inverse of getIdsFromOrdinal with the same ordering and dropping rules: ids [2, 20]
             * give [2, 4].
             */
            fun getOrdinalFromIds(listIndexOption: ArrayList<Int>): ArrayList<Int> {
                return ArrayList(values().filter { listIndexOption.contains(it.id) }.map { it.ordinal })
            }
        }
    }

    /**
     * Minutes do not identify an entry here: TWENTY_FOUR_HOURS and ONE_DAY both hold 1440, and
     * AT_HOUR_5 matches FIVE_HOURS at 300. Ids also differ from the timed enum; 37 is AT_HOUR_19
     * here but SEVEN_DAYS there.
     */
    enum class AllDayAlertTimeEnum(val id: Int, val minutes: Int) {
        NONE(id = 0, minutes = -1),
        EVERY_TIME(id = 1, minutes = 0),
        FIVE_MINUTES(id = 2, minutes = 5),
        TEN_MINUTES(id = 3, minutes = 10),
        FIFTEEN_MINUTES(id = 4, minutes = 15),
        TWENTY_MINUTES(id = 5, minutes = 20),
        THIRTY_MINUTES(id = 6, minutes = 30),
        FORTY_FIVE_MINUTES(id = 34, minutes = 45),
        ONE_HOUR(id = 7, minutes = 60),
        TWO_HOURS(id = 8, minutes = 120),
        THREE_HOURS(id = 9, minutes = 180),
        FOUR_HOURS(id = 10, minutes = 240),
        FIVE_HOURS(id = 11, minutes = 300),
        SIX_HOURS(id = 12, minutes = 360),
        NINE_HOURS(id = 13, minutes = 540),
        TWELVE_HOURS(id = 14, minutes = 720),
        FIFTEEN_HOURS(id = 35, minutes = 900),
        EIGHTEEN_HOURS(id = 15, minutes = 1080),
        TWENTY_FOUR_HOURS(id = 16, minutes = 1440),
        ONE_DAY(id = 17, minutes = 1440),
        TWO_DAYS(id = 18, minutes = 1440 * 2),
        THREE_DAYS(id = 19, minutes = 1440 * 3),
        SEVEN_DAYS(id = 36, minutes = 1440 * 7),
        AT_HOUR_5(id = 20, minutes = 60 * 5),
        AT_HOUR_6(id = 21, minutes = 60 * 6),
        AT_HOUR_7(id = 22, minutes = 60 * 7),
        AT_HOUR_8(id = 23, minutes = 60 * 8),
        AT_HOUR_9(id = 24, minutes = 60 * 9),
        AT_HOUR_10(id = 25, minutes = 60 * 10),
        AT_HOUR_11(id = 26, minutes = 60 * 11),
        AT_HOUR_12(id = 27, minutes = 60 * 12),
        AT_HOUR_13(id = 28, minutes = 60 * 13),
        AT_HOUR_14(id = 29, minutes = 60 * 14),
        AT_HOUR_15(id = 30, minutes = 60 * 15),
        AT_HOUR_16(id = 31, minutes = 60 * 16),
        AT_HOUR_17(id = 32, minutes = 60 * 17),
        AT_HOUR_18(id = 33, minutes = 60 * 18),
        AT_HOUR_19(id = 37, minutes = 60 * 19),
        AT_HOUR_20(id = 38, minutes = 60 * 20),
        AT_HOUR_21(id = 39, minutes = 60 * 21),
        AT_HOUR_22(id = 40, minutes = 60 * 22),
        AT_HOUR_23(id = 41, minutes = 60 * 23);

        /**
         * Concatenates the prefix, list and suffix elements at this ordinal. It returns an empty
         * string unless all three arrays reach that index.
         */
        fun getTitleAllDay(context: Context): String {
            val resourceListArray = context.resources.getStringArray(R.array.alert_array_all_day)
            val resourcePrefixArray = context.resources.getStringArray(R.array.alert_array_all_day_prefix)
            val resourceSuffixArray = context.resources.getStringArray(R.array.alert_array_all_day_suffix)
            return if (ordinal in resourceListArray.indices && ordinal in resourcePrefixArray.indices
                && ordinal in resourceSuffixArray.indices) {
                "${resourcePrefixArray[ordinal]}${resourceListArray[ordinal]}${resourceSuffixArray[ordinal]}"
            } else {
                ""
            }
        }

        companion object {
            /**
             * Uses this enum's ordinals: ordinal 7 is FORTY_FIVE_MINUTES, so [7] gives [34].
             */
            fun getIdsFromOrdinal(listIndexOption: ArrayList<Int>): ArrayList<Int> {
                return ArrayList(values().filter { listIndexOption.contains(it.ordinal) }.map { it.id })
            }

            /**
             * [34] gives [7]; ids absent from this enum are skipped.
             */
            fun getOrdinalFromIds(listIndexOption: ArrayList<Int>): ArrayList<Int> {
                return ArrayList(values().filter { listIndexOption.contains(it.id) }.map {it.ordinal})
            }
        }
    }
}
