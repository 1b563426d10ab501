/*
 * Describes one purchased item for a conversion event and turns it into a map holding only the
 * fields that are set.
 */
package com.navercorp.ntracker.ntrackersdk

data class NTrackerConversionItem(
    val quantity: Int,
    var payAmount: Number,
    val id: String? = null,
    val name: String? = null,
    val category: String? = null,
    val option: String? = null,
    val ext1: String? = null,
    val ext2: String? = null,
) {
    init {
        // NaN or infinite amounts are replaced, so Double.NaN is stored as the Int 0.
        payAmount = if (payAmount.toDouble().isNaN() || payAmount.toDouble().isInfinite()) {
            0
        } else {
            payAmount
        }
    }

    fun toMap(): Map<String, Any> {
        // Quantity and pay_amount are always included, while each optional field appears only when
        // it is non-null.
        return listOfNotNull(
            "quantity" to quantity,
            "pay_amount" to payAmount,
            id?.let { "id" to it },
            name?.let { "name" to it },
            category?.let { "category" to it },
            option?.let { "option" to it },
            ext1?.let { "ext1" to it },
            ext2?.let { "ext2" to it },
        ).toMap()
    }
}
