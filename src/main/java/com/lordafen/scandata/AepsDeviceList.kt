package com.lordafen.scandata

/**
 * A fingerprint device the caller offers: its RD service app's package and the PID options it
 * uses for AEPS and 2FA captures.
 */
data class AepsDeviceList(
    var rdservicepackage: String? = null,
    var requestaeps: String? = null,
    var request2fa: String? = null
)
