/*
 * Builds the JSON string for a bid request's user object with kotlinx.serialization. A non-null
 * eids map wins and becomes at most one EidData holding its valid uids, and the external id is
 * then dropped; otherwise only the external id is written under ext. Entries of the wrong type are
 * skipped silently instead of failing.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PFXBidRequestUserCreator {

    fun parameter(
        externamId1: String? = null,
        eids: Map<String, Any?>? = null
    ): String {

        // An eids map missing source or uids still takes the first branch, so the output carries
        // an empty eids list and no ext.
        val userData = when {
            eids != null -> {
                val eids = EidsCreator.buildData(eids)
                UserData(eids = eids)
            }

            else -> {
                val extData = ExtData(extId1 = externamId1)
                UserData(ext = extData)
            }
        }

        return Json.encodeToString(userData)
    }

    @Serializable
    data class UserData(
        val eids: List<EidData>? = null,
        val ext: ExtData? = null
    )

    object EidsCreator {

        fun buildData(eid: Map<String, Any?>): List<EidData> {
            // Both keys must hold the expected types; for example, a numeric source yields an
            // empty list.
            val source = eid["source"] as? String
            val uidsArray = eid["uids"] as? List<*>
            if (source != null && uidsArray != null) {
                val uids = UidsCreator.buildData(uidsArray)
                val data = EidData(source = source, uids = uids)
                return listOf(data)
            }
            return emptyList()
        }


        object UidsCreator {

            fun buildData(uids: List<*>): List<UidData> {
                val list = mutableListOf<UidData>()

                uids.forEach {
                    val uidMap = it as? Map<*, *>
                    val id = uidMap?.get("id") as? String
                    // The value must be a boxed Int, so a Long or Double such as 3L or 3.0 fails
                    // the cast and drops that uid.
                    val atype = uidMap?.get("atype") as? Int
                    if (id != null && atype != null) {
                        val data = UidData(id = id, atype = atype)
                        list.add(data)
                    }
                }

                return list
            }
        }
    }

    @Serializable
    data class EidData(
        val source: String,
        val uids: List<UidData>
    )

    @Serializable
    data class UidData(
        val id: String,
        val atype: Int
    )

    @Serializable
    data class ExtData(
        val extId1: String? = null
    )
}
