/*
 * Sends a network request by POST and returns its response.
 */
package com.navercorp.ntracker.ntrackersdk.network

interface NTrackerNetworkClient {
    @Throws(Exception::class)
    fun post(networkRequest: NTrackerNetworkRequest): NTrackerNetworkResponse
}
