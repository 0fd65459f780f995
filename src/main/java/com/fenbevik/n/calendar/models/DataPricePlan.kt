/*
 * Serializable price plan; since every field has a default, kotlinx decoding fills any absent
 * field with zero or empty.
 */
package com.fenbevik.n.calendar.models

import kotlinx.serialization.Serializable

@Serializable
data class DataPricePlan(val price: Double=0.0, val formatPrice:String="",
                         val priceCurrencyCode: String="",val freeTrialDay:Int=0,val offerIdToken:String="")
