/*
 * Lets the reporter hand a JSON array of events, tagged with its batch id, to whatever sends it.
 */
package com.galnovel.analysiscustom.data

/**
 * Sends one batch; the outcome goes back to the reporter by uploadSuccess or uploadFailed.
 */
interface IReport {
    fun upload(id: Long, data: String?)
}
