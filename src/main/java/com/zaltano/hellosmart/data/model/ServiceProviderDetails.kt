/*
 * Mutable data holder for one service provider's details, with every field kept as a string.
 */
package com.zaltano.hellosmart.data.model

data class ServiceProviderDetails(
    var serviceProviderId: String,
    var address: String,
    var serviceProviderStatus: String,
    var serviceProviderName: String,
    var serviceProviderMobile: String,
    var serviceProviderRemark: String,
    var serviceProviderRating: String,
    var serviceProviderReviewDate: String
) {
    /**
     * Returns only the name, replacing the data-class default that lists every field.
     */
    override fun toString(): String {
        return serviceProviderName
    }
}
