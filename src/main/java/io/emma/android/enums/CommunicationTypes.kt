package io.emma.android.enums

/**
 * In-app formats whose impressions and clicks the SDK reports, with the id sent as
 * e_inapp_communication_id. The ad ball, banner and strip views use 4, 5 and 6.
 */
enum class CommunicationTypes(val communicationId: Int) {
    /**
     * Ids must stay distinct from each other and from 4, 5 and 6.
     */
    STARTVIEW(2),
    NATIVE_AD(7)
}
