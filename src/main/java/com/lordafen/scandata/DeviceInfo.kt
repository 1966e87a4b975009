/*
 * Value holders for the fields that SplitXML reads from an RD service's XML replies.
 */
package com.lordafen.scandata

/** The attributes of an RD service's DeviceInfo element. */
class DeviceInfo(
    val dpId: String = "",
    val rdsId: String = "",
    val rdsVer: String = "",
    val mi: String = "",
    val mc: String = "",
    val dc: String = ""
)

/** The status and info of an RD service's RDService element. */
class RDServiceInfo(val status: String, val info: String)

/** A parsed PidData reply; raw holds the PID XML as sent on to the caller. */
class CaptureResponse(
    val sessionKey: String,
    val hmac: String,
    val piddata: String,
    val errInfo: String
) {
    /**
     * Set after construction, because it holds the PID XML that the caller receives rather than a
     * parsed field.
     */
    var raw: String? = null
}
