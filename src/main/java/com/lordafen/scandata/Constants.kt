/*
 * Shared names between a calling app and ScanFingerprintDataActivity: the intent extra keys, the
 * RD service actions and the request code.
 */
package com.lordafen.scandata

object Constants {

    /** Extra keys of the intents between the caller and ScanFingerprintDataActivity. */
    object INTENTS {
        /**
         * The caller sends its device list under this key; the result comes back under the other
         * two keys.
         */
        const val DEVICE_LIST = "DEVICE_LIST"
        const val CAPTURE_DATA_STATUS = "CAPTURE_DATA_STATUS"
        const val CAPTURE_DATA = "CAPTURE_DATA"
    }

    /** The RD service's standard actions for device info and fingerprint capture. */
    const val CUSTOM_ACTION_INFO_FINGERPRINT = "in.gov.uidai.rdservice.fp.INFO"
    const val CUSTOM_ACTION_CAPTURE_FINGERPRINT = "in.gov.uidai.rdservice.fp.CAPTURE"

    /** Request code of ScanFingerprintDataActivity.startWithResult. */
    const val CAPTURE_DATA_REQUEST = 1001
}
