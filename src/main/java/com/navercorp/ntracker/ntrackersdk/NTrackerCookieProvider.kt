package com.navercorp.ntracker.ntrackersdk

/**
 * Supplies the Cookie header of each request. A null cookie sends no Cookie header.
 */
interface NTrackerCookieProvider {
    fun getCookie(): String?
}
