/*
 * Lets the user pick a fingerprint device from a JSON list passed in the intent, then checks that
 * the device's RD service package is installed, opening its store page if it is not. If it is, two
 * external activities run in a chain: the first returns device and RD service info, the second
 * captures a fingerprint using a PidOptions XML string. The capture result is parsed, checked for
 * a session key, hmac and PID data, and sent back to the caller as JSON with a status string. The
 * request flags read in onCreate and the device saved in onDeviceSelected are shared state that
 * both result callbacks read later, so a device must be selected before either launcher runs.
 */
package com.lordafen.scandata

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordafen.scandata.xml.FormXML
import com.lordafen.scandata.xml.SplitXML
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The activity is its own DeviceAdapter listener, so a tap on a row calls onDeviceSelected on this
 * instance directly.
 */
class ScanFingerprintDataActivity : AppCompatActivity(),
    DeviceAdapter.OnDeviceItemClickListener {

    /**
     * Created in onCreate; dismissLoading checks isInitialized before using it.
     */
    private lateinit var loadingDialog: LoadingDialog

    private lateinit var rootLayout: ConstraintLayout
    /**
     * Read by both result callbacks; reading it before onDeviceSelected has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedDevice: AepsDeviceList

    private lateinit var deviceInfo: DeviceInfo

    /**
     * Shows the PidOptions string chosen for the current capture.
     */
    private lateinit var debugText: TextView

    /**
     * eKYC is checked first, then AEPS, then 2FA, so if several flags are true, eKYC wins. A
     * missing extra defaults to false, and all three false leaves pidOption empty, so no capture
     * starts.
     */
    private var requestaeps  = false
    private var request2fa  = false
    private var requestekyc  = false


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_fingerprint_data)

        rootLayout = findViewById(R.id.parent)
        findViewById<ImageView>(R.id.close).setOnClickListener {
            // Closing still returns RESULT_OK, with status CANCELLED and empty data, so callers
            // must tell a cancel apart from a success by the status string.
            goBackWith("CANCELLED", "")
        }

        requestaeps = intent.getBooleanExtra("requestaeps",false)
        requestekyc = intent.getBooleanExtra("requestekyc",false)
        request2fa = intent.getBooleanExtra("request2fa",false)

        loadingDialog = LoadingDialog.newInstance("Loading...")

        // The JSON here is the string that startWithResult wrote with Gson().toJson.
        val deviceListJson = intent.getStringExtra(Constants.INTENTS.DEVICE_LIST).toString()

        // The TypeToken keeps the generic element type so Gson builds AepsDeviceList objects
        // instead of maps.
        val listType = object : TypeToken<ArrayList<AepsDeviceList?>?>() {}.type

        val offlineAepsDevicelist: ArrayList<AepsDeviceList> = Gson().fromJson(deviceListJson, listType)

        val deviceAdapter = DeviceAdapter(this, offlineAepsDevicelist, this)
        debugText = findViewById(R.id.debugText)

        val deviceListView: RecyclerView = findViewById(R.id.rvDeviceList)
        deviceListView.layoutManager = LinearLayoutManager(deviceListView.context)
        deviceListView.adapter = deviceAdapter
    }

    override fun onDeviceSelected(device: AepsDeviceList) {
        selectedDevice = device

        // The dialog is shown before the install check; every path through checkingAppInstallation
        // and startCaptureFingerPrint dismisses it.
        loadingDialog.show(supportFragmentManager, "loadingDialog")

        // An ActivityNotFoundException can come from the store intent or from the implicit capture
        // intent launched through scanInfoLauncher.
        try {
            if (checkingAppInstallation()) startCaptureFingerPrint()
        } catch (anfe: ActivityNotFoundException) {
            Snackbar.make(rootLayout, anfe.message.toString(), Snackbar.LENGTH_LONG).show()
            // When it was the store link that found no app, this second try fails the same way.
            try { checkingAppInstallation() } catch (again: ActivityNotFoundException) { }
        }
    }



    private fun checkingAppInstallation(): Boolean {
        if (!isAppInstalled(this, selectedDevice.rdservicepackage.toString())) {
            dismissLoading()

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("market://details?id=" + selectedDevice.rdservicepackage)
            startActivity(intent)

            return false
        }

        dismissLoading()

        return true
    }

    /**
     * The intent names an action but no package, so the system resolves whichever installed app
     * handles it; its answer goes to scanInfoLauncher.
     */
    private fun startCaptureFingerPrint() {

        val actionCall = Intent()
        actionCall.action = Constants.CUSTOM_ACTION_INFO_FINGERPRINT

        dismissLoading()
        scanInfoLauncher.launch(actionCall)
    }

    /**
     * Registered in a property initializer, so it runs while the activity is being constructed;
     * AndroidX requires result launchers to be registered before the activity is started.
     */
    private val scanInfoLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data

        // A result other than RESULT_OK is ignored without any message, and the activity stays
        // open so another device can be chosen.
        if (result.resultCode == Activity.RESULT_OK) {
            val dnc = data?.getStringExtra("DNC")
            val dnr = data?.getStringExtra("DNR")
            val deviceInfoXml = data?.getStringExtra("DEVICE_INFO")
            val rdServiceInfoXml = data?.getStringExtra("RD_SERVICE_INFO")

            // Only the first matching branch runs, so "not connected" wins over "not registered"
            // when the RD service sends both. A null or empty RD_SERVICE_INFO returns here, which
            // lets rdServiceInfoXml be used as non-null below.
            when {
                dnc != null -> {
                    Snackbar.make(rootLayout, "Device not connected", Snackbar.LENGTH_LONG).show()
                    return@registerForActivityResult
                }
                dnr != null -> {
                    Snackbar.make(rootLayout, "Device not registered", Snackbar.LENGTH_LONG).show()
                    return@registerForActivityResult
                }
                rdServiceInfoXml == null || rdServiceInfoXml.isEmpty() -> {
                    Snackbar.make(rootLayout, "RD Info empty", Snackbar.LENGTH_LONG).show()
                    return@registerForActivityResult
                }
            }

            // A null parse result is reported as a connection problem and stops the flow.
            val rdServiceInfo = SplitXML().splitRDServiceInfo(rdServiceInfoXml)
            if (rdServiceInfo != null) {
                // A null, empty or whitespace-only device info string ends the flow with "Device
                // info not found".
                if (isValidString(deviceInfoXml)) {
                    deviceInfo = SplitXML().splitDeviceInfo(deviceInfoXml)

                    // Capture fingerprint
                    val formXML = FormXML()
                    formXML.fCount = "1"
                    formXML.fType = "0"
                    formXML.format = "0"
                    formXML.posh = "1"
                    formXML.timeout = "15000"
                    formXML.wadh = ""
                    formXML.env = "P"

                    // An empty string here means no capture is launched; see the check below.
                    var pidOption = ""
                    // For eKYC, the PidOptions XML is fixed per RD service package. A package not
                    // listed here leaves pidOption empty, so nothing launches and no message is
                    // shown. The "" branch matches an empty package name only.
                    if(requestekyc) {
                        when (selectedDevice.rdservicepackage) {
                            "com.scl.rdservice" -> {
                                formXML.posh = "UNKNOWN"
                                pidOption =
                                    """<PidOptions ver="1.0"><Opts env="P" fCount="1" fType="2" iCount="0" iType="" pCount="0" pType="" format="0" pidVer="2.0" timeout="200" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" posh="UNKNOWN" /><Demo></Demo><CustOpts><Param name="" value="" /></CustOpts></PidOptions>"""
                            }
                            "com.mantra.rdservice" -> pidOption = """<PidOptions ver="1.0"><Opts env="P" fCount="1" fType="2" iCount="0" format="0" pidVer="2.0" timeout="15000" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" posh="UNKNOWN"  /></PidOptions>"""
                            "" -> {
                                pidOption = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><PidOptions ver="1.0" ><Opts fCount="1" fType="2"  format="0" pidVer="2.0" timeout="" otp="" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" posh="Unknown" env="P"/></PidOptions>"""
                            }
                            "com.secugen.rdservice" -> {
                                pidOption = """<PidOptions ver="1.0"><Opts fCount="1" fType="2" format="0" timeout="10000" pidVer="2.0" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" posh="LEFT_THUMB"  /></PidOptions>"""
                            }

                            "com.nextbiometrics.rdservice" -> {
                                pidOption = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><PidOptions ver ="1.0"><Opts env="P" fCount="1" fType="2" format="0" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" pidVer="2.0"/><Demo></Demo><CustOpts></CustOpts></PidOptions>"""
                            }
                            "com.tatvik.bio.tmf20" -> {
                                formXML.posh = "UNKNOWN"
                                pidOption = """<PidOptions ver="1.0"><Opts env="P" fCount="1" fType="2" iCount="0" iType="" pCount="0" pType="" format="0" pidVer="2.0" timeout="200" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" posh="UNKNOWN" /><Demo></Demo><CustOpts><Param name="" value="" /></CustOpts></PidOptions>"""
                            }
                            "com.evolute.rdservice" -> {
                                pidOption = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><PidOptions ver ="1.0"><Opts env="P" fCount="1" fType="2" iCount="1" iType="0" pCount="1" pType="0" format="0" pidVer="2.0" timeout="10000" otp="" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" posh="UNKNOWN"/><Demo></Demo><CustOpts><Param name="" value=""/> <Param name="Connection" value="Y"/></CustOpts></PidOptions>"""
                            }

                            "com.acpl.registersdk" -> {
                                pidOption = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><PidOptions><Opts fCount="1" fType="2" iCount="0" iType="" pCount="0" pType="" format="0" pidVer="2.0" timeout="20000" otp="" env="P" wadh="E0jzJ/P8UopUHAieZn8CKqS4WPMi5ZSYXgfnlfkWjrc=" posh="UNKNOWN"/><Demo/><CustOpts><Param name="" value=""/></CustOpts></PidOptions>"""
                            }


                           }
                    } else
                    if(requestaeps) {
                        // For AEPS and 2FA, the PidOptions string comes from the selected device
                        // entry itself, not from a fixed string in this class.
                        pidOption = selectedDevice.requestaeps.toString()
                    } else
                    if(request2fa) {
                        pidOption = selectedDevice.request2fa.toString()
                    }

                    debugText.text = pidOption


                    // When no flag or package produced options, the flow stops silently and only
                    // debugText shows the empty value.
                    if (pidOption.isNotEmpty()) {
                        val actionCall = Intent()

                        // The capture app receives the chosen options in the PID_OPTIONS extra,
                        // and its result arrives in captureDataLauncher.
                        actionCall.action = Constants.CUSTOM_ACTION_CAPTURE_FINGERPRINT
                        actionCall.putExtra("PID_OPTIONS", pidOption)

                        captureDataLauncher.launch(actionCall)
                    }
                } else {
                    Snackbar.make(rootLayout, "Device info not found", Snackbar.LENGTH_LONG).show()
                    return@registerForActivityResult
                }

            } else {
                Snackbar.make(rootLayout, "Device not connected! Please confirm", Snackbar.LENGTH_LONG).show()
                return@registerForActivityResult
            }
        }
    }

    private val captureDataLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data

        // As with scanInfoLauncher, a result other than RESULT_OK is ignored and the activity
        // stays open.
        if (result.resultCode == Activity.RESULT_OK) {

            // A missing extra leaves this null; splitCaptureResponse receives the null as it is.
            val pidDataXml = data?.getStringExtra("PID_DATA")

            // parse PID data
            val captureResponse = SplitXML().splitCaptureResponse(pidDataXml)

            if (captureResponse != null) {
                val sessionKey = captureResponse.sessionKey
                val hmac = captureResponse.hmac
                val piddata = captureResponse.piddata

                // All three parts must be non-blank to count as a capture. Otherwise the errInfo
                // text from the parsed response is shown and the user can try again.
                if (isValidString(sessionKey) && isValidString(hmac) && isValidString(piddata)) {
                    // raw is set before nextProceedRequest, so the formatted XML is part of the
                    // JSON sent back to the caller.
                    captureResponse.raw = SplitXML.formatRawXml(pidDataXml)

                    nextProceedRequest(captureResponse)
                } else {
                    Snackbar.make(rootLayout, captureResponse.errInfo,Snackbar.LENGTH_LONG).show()
                    return@registerForActivityResult
                }

            } else {
                Snackbar.make(rootLayout, "Retry! Capture Failed",Snackbar.LENGTH_LONG).show()
                return@registerForActivityResult
            }
        }
    }

    /**
     * Serializes the whole CaptureResponse with Gson, raw field included, and finishes with status
     * SUCCESS.
     */
    private fun nextProceedRequest(captureResponse: CaptureResponse) {

        goBackWith("SUCCESS", Gson().toJson(captureResponse))
    }


    /**
     * The trim predicate removes every character at or below the space character, control
     * characters included. Example: " \t\n" trims to empty, so the result is false; " a " gives
     * true.
     */
    private fun isValidString(str: String?): Boolean {
        if (str != null && str.trim { it <= ' ' }.isNotEmpty()) {
            return true
        }
        return false
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, which becomes
     * false here. The returned info is discarded; only success or failure matters.
     */
    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * Both outcomes use RESULT_OK. The status string (CANCELLED or SUCCESS) and the data string
     * are the only signals the caller gets, and finish() ends the activity right away.
     */
    private fun goBackWith(status: String, data: String) {
        val captureDataResponse = Intent()
        captureDataResponse.putExtra(Constants.INTENTS.CAPTURE_DATA_STATUS, status)
        captureDataResponse.putExtra(Constants.INTENTS.CAPTURE_DATA, data)

        setResult(Activity.RESULT_OK, captureDataResponse)
        finish()
    }

    private fun dismissLoading() {
        if (::loadingDialog.isInitialized) {
            loadingDialog.dismiss()
        }
    }

    companion object {

        @JvmStatic
        fun startWithResult(
            context: Activity,
            deviceList: ArrayList<AepsDeviceList>,
            request2fa: Boolean,
            requestaeps: Boolean,
            requestekyc: Boolean
        ) {

            val dataIntent =
                Intent(context, ScanFingerprintDataActivity::class.java)

            // The list travels as a JSON string and is parsed back with Gson in onCreate, so
            // AepsDeviceList must survive a Gson round trip.
            dataIntent.putExtra(Constants.INTENTS.DEVICE_LIST, Gson().toJson(deviceList))
            dataIntent.putExtra("requestaeps", requestaeps)
            dataIntent.putExtra("request2fa", request2fa)
            dataIntent.putExtra("requestekyc", requestekyc)

            // The caller's onActivityResult receives CAPTURE_DATA_REQUEST as the request code,
            // together with the status and data extras set in goBackWith.
            context.startActivityForResult(
                dataIntent,
                Constants.CAPTURE_DATA_REQUEST
            )
        }
    }
}
