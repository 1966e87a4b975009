/*
 * Sends a login request through a shared Volley queue and turns the JSON reply into stored session
 * data and a status callback. A caller gets the single instance from getInstance and calls
 * serverRequest with a listener. That method either builds the parameters from the stored session
 * (auto-login) or adds the app version to the caller's map, then queues the request with this
 * object as both the success and the error handler. onResponse reads a large set of fields from
 * the reply, saves them with the notices and the raw reply through SessionManager, and then
 * reports the status code and message to the listener; onErrorResponse maps HTTP failures to fixed
 * messages. The listener, user name, login state and parameter-name text live in fields that each
 * serverRequest call overwrites, so the callbacks use whatever the most recent call set.
 */
package com.dorbevio.requestmanager;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dorbevio.appsession.SessionManager;
import com.dorbevio.config.AppConfig;
import com.dorbevio.listener.RequestListener;
import com.dorbevio.model.NoticeBean;
import com.dorbevio.network.CustomStringVolleyRequest;
import com.dorbevio.network.CustomVolleyRequestQueue;
import com.dorbevio.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the Volley listener for its own requests, so the object that queued a request also
 * parses its reply or error; all state that the callbacks need is kept in the fields below.
 */
public class LoginRequest implements Response.Listener<String>, Response.ErrorListener {

    public static final String TAG = "LoginRequest";
    /**
     * Single shared instance made by the first getInstance call; later calls return it and ignore
     * their context argument.
     */
    public static LoginRequest mInstance;
    /**
     * Context from the first caller, passed to session.setLogin when a SUCCESS reply is saved.
     */
    public Context mContext;
    /**
     * Login state handed to session.setLogin on a SUCCESS reply: serverRequest sets "login" for
     * auto-login or when the caller says the user is already logged in, and "logout" otherwise.
     */
    public String autologin = "logout";
    public boolean check = false;
    public RequestQueue mRequestQueue;
    /**
     * User name from the latest serverRequest call, written into the session when the reply
     * arrives.
     */
    public String username;
    /**
     * Created only inside getInstance, not by the constructor, so an instance built directly sees
     * null here until getInstance has run once; the auto-login path and the SUCCESS and LOGINOTP
     * reply branches all read it.
     */
    public static SessionManager session;
    /**
     * Notices from the latest reply; onResponse starts a new empty list for each reply, so notices
     * never carry over from an earlier one.
     */
    public List<NoticeBean> listview;
    /**
     * Listener from the latest serverRequest call; a reply or error is reported to whichever
     * listener is set when it arrives, not to the one set when its request was queued.
     */
    public RequestListener requestListener;
    /**
     * Text that identifies the latest request in crash reports; it stays "blank" until the first
     * serverRequest call.
     */
    public String paramsval = "blank";

    /**
     * Takes the request queue from the shared CustomVolleyRequestQueue holder; it does not set the
     * static session, which only getInstance does.
     */
    public LoginRequest(Context context) {
        mContext = context;
        // Every request sent by this object goes onto the queue obtained here.
        mRequestQueue = CustomVolleyRequestQueue.getInstance(mContext).getRequestQueue();
    }

    /**
     * Lazy single instance: only the first call creates the instance and the session, both from
     * the context it passes.
     */
    public static LoginRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LoginRequest(context);
            session = new SessionManager(context);
        }
        return mInstance;
    }

    /**
     * Queues one login request and returns at once; the result arrives later through onResponse or
     * onErrorResponse and is reported to req. An autologin value of "1" selects the stored-session
     * path and ignores both alreadyLoggedIn and the given params map; any other value uses the
     * caller's map and alreadyLoggedIn.
     */
    public void serverRequest(RequestListener req, String userName, String autologin, boolean alreadyLoggedIn, String url, Map<String, String> params) {

        // These are stored in fields before anything else because the callbacks read the fields,
        // not the arguments.
        requestListener = req;
        this.username = userName;
        // Compared against the literal "1", so a null autologin argument throws here before
        // anything is queued.
        if (autologin.equals("1")) {
            // Auto-login: build the parameters from the stored session
            params = new HashMap<>();

            // The token, device ID and registration ID all come from what the session holds from
            // an earlier login.
            params.put(AppConfig.API_TOKEN, session.getUSER_API_TOKEN());
            params.put(AppConfig.IP, session.getDeviceID());
            params.put(AppConfig.REG, session.getRegID());
            params.put(AppConfig.VER, AppConfig.VERSION_NAME);
            params.put(AppConfig.FORMAT, AppConfig.JSON);
            // Auto-login records the state as "login", whatever alreadyLoggedIn says.
            this.autologin = "login";
        } else {
            // The caller's map is changed in place by adding the version, so it must be non-null
            // and modifiable; an immutable map throws here.
            params.put(AppConfig.VER, AppConfig.VERSION_NAME);
            this.check = alreadyLoggedIn;
            // true gives "login" and false gives "logout"; the field is read later by
            // session.setLogin.
            if (alreadyLoggedIn) {
                this.autologin = "login";
            } else {
                this.autologin = "logout";
            }
        }
        // This object is passed as both the success and the error listener, so the outcome reaches
        // onResponse or onErrorResponse below.
        Request<String> request = new CustomStringVolleyRequest(url, params, this, this);
        if (AppConfig.LOG) Log.e(TAG, url + params);
        // Only parameter names are kept, since this text is sent to crash reports
        paramsval = url + params.keySet();
        // Each attempt gets a 300000 ms (five minute) timeout, with Volley's default retry count
        // and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(300000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Once queued, the request runs in the background; nothing here waits for it.
        mRequestQueue.add(request);

    }

    /**
     * Called by Volley when the request fails. Status 404, 500, 503 and 504 each get their own
     * message from AppConfig; any other status, such as 502, gets the generic AppConfig.ERROR.
     * Every failure is then recorded to Crashlytics, whichever branch ran.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // Errors that carry no response or no body, such as a timeout or no connection, get the
            // generic message.
            if ((error.networkResponse != null) && (error.networkResponse.data != null)) {
                // The status code is checked only when a body exists, so a response with a code
                // but null data still takes the generic branch below.
                if (error.networkResponse.statusCode == 404) {
                    requestListener.onStatus("ERROR", AppConfig.ERROR404);
                } else if (error.networkResponse.statusCode == 500) {
                    requestListener.onStatus("ERROR", AppConfig.ERROR500);
                } else if (error.networkResponse.statusCode == 503) {
                    requestListener.onStatus("ERROR", AppConfig.ERROR503);
                } else if (error.networkResponse.statusCode == 504) {
                    requestListener.onStatus("ERROR", AppConfig.ERROR504);
                } else {
                    requestListener.onStatus("ERROR", AppConfig.ERROR);
                }

                // Failure details are logged only in this branch and only when AppConfig.LOG is
                // on.
                if (AppConfig.LOG)
                    Log.e(TAG, "onErrorResponse  :: " + error.getMessage());
            } else {
                requestListener.onStatus("ERROR", AppConfig.ERROR);
            }

        } catch (Exception e) {
            // Any exception thrown inside the try, including one from the listener itself, leads
            // to one more generic ERROR callback here.
            e.printStackTrace();
            requestListener.onStatus("ERROR", AppConfig.ERROR);
        }
        // Sits after the try, so it runs for every failure. The message joins paramsval and the
        // error text; for example, with keys ver and format it begins with the URL followed by the
        // set of names in brackets, such as "[ver, format]", in the set's iteration order.
        FirebaseCrashlytics.getInstance().recordException(new Exception(paramsval + " " + error.toString()));
    }

    /**
     * Handles a successful HTTP reply. The "statuscode" field chooses the outcome: SUCCESS and
     * LOGINOTP save the session and then report; FAILED is passed through; any other code is
     * reported as "ERROR". Any JSON problem ends in the catch with a generic error.
     */
    @Override
    public void onResponse(String response) {
        try {
            listview = new ArrayList<>();
            // Only these three exact texts count as empty. Whitespace or "{}" goes on to parsing,
            // and "{}" then fails on the missing "statuscode" key and lands in the catch.
            if (response.equals("null") || response.equals("") || response.equals("[]")) {
                requestListener.onStatus("ELSE", "Server not Responding!");
            } else {
                // A reply that is a non-empty JSON array or plain text throws here and ends in the
                // catch.
                JSONObject jObj = new JSONObject(response);
                // Both keys are required; getString throws when a key is missing and turns
                // non-string values, such as numbers, into their text.
                String resposcode = jObj.getString("statuscode");
                // This server text is the message the listener receives in every branch below.
                String message = jObj.getString("status");

                // Every key read in this branch is required, so one missing key aborts the whole
                // branch in the catch before anything is saved to the session.
                if (resposcode.equals("SUCCESS")) {

                    String balance = jObj.getString("balance");
                    String dmrBalance = jObj.getString("dmrbalance");
                    String lastlogin = jObj.getString("lastlogin");
                    String lastactivity = jObj.getString("lastactivity");
                    String email = jObj.getString("email");
                    String showad = jObj.getString("showad");
                    String addunitId = jObj.getString("addunitid");
                    String enableMobile = jObj.getString("enablemobile");
                    String enableDth = jObj.getString("enabledth");
                    String enableDatacard = jObj.getString("enabledatacard");
                    String enablePostPaid = jObj.getString("enablepostpaid");
                    String enableElectricity = jObj.getString("enableelectricity");
                    String enableGas = jObj.getString("enablegas");
                    String enableBroadband = jObj.getString("enablebroadband");
                    String enableInsurance = jObj.getString("enableinsurance");
                    String enableMoneyTransferImps = jObj.getString("enablemoneytransferimps");
                    String enableDTHConnection = jObj.getString("enabledthconnection");
                    String enableBusBooking = jObj.getString("enablebusbooking");
                    String enableLandline = jObj.getString("enablelandline");
                    String enableWaterBill = jObj.getString("enablewaterbill");
                    String enableLoan = jObj.getString("enableloan");
                    String enableFastag = jObj.getString("enablefastag");
                    String enableCableTv = jObj.getString("enablecabletv");
                    String enableClubsAndAssociations = jObj.getString("enableclubsandassociations");
                    String enableCreditCard = jObj.getString("enablecreditcard");
                    String enableEducationFees = jObj.getString("enableeducationfees");
                    String enableHealthInsurance = jObj.getString("enablehealthinsurance");
                    String enableHospital = jObj.getString("enablehospital");
                    String enableHousingSociety = jObj.getString("enablehousingsociety");
                    String enableLifeInsurance = jObj.getString("enablelifeinsurance");
                    String enableLpgGas = jObj.getString("enablelpggas");
                    String enableMunicipalServices = jObj.getString("enablemunicipalservices");
                    String enableMunicipalTaxes = jObj.getString("enablemunicipaltaxes");
                    String enableMutualFund = jObj.getString("enablemutualfund");
                    String enableSubscriptionFees = jObj.getString("enablesubscriptionfees");
                    String firstname = jObj.getString("firstname");
                    String lastname = jObj.getString("lastname");
                    String outletname = jObj.getString("outletname");
                    String dob = jObj.getString("dob");
                    String role = jObj.getString("role");
                    String allowAddBalance = jObj.getString("allowaddbalance");
                    String allowReverseBalance = jObj.getString("allowreversebalance");
                    String allowRequestPayment = jObj.getString("allowrequestpayment");
                    String allowUpdatePaymentRequests = jObj.getString("allowupdatepaymentrequests");
                    String otpStatus = jObj.getString("otpstatus");
                    // This key is camel case, unlike the lower-case keys around it, and must match
                    // the reply exactly.
                    String apiToken = jObj.getString("apiToken");
                    String showBackground = jObj.getString("showbackground");
                    String backgroundImagePath = jObj.getString("backgroundimagepath");
                    String enableClareImps = jObj.getString("enableclareimps");
                    String separateDmrBalance = jObj.getString("separatedmrbalance");
                    String iconPath = jObj.getString("iconpath");
                    String enableMembers = jObj.getString("enablemembers");
                    String aadharNumber = jObj.getString("aadhaarnumber");
                    String pancard = jObj.getString("pancard");
                    String gstin = jObj.getString("gstin");
                    String isAadharVerified = jObj.getString("isaadharverified");
                    String isPancardVerified = jObj.getString("ispancardverified");
                    String isGstinVerified = jObj.getString("isgstinverified");
                    String aadharFilePath = jObj.getString("aadhaarfilepath");
                    String pancardFilePath = jObj.getString("pancardfilepath");
                    String validateAadharAndPan = jObj.getString("validateaadharandpan");
                    String showCustomerMobileInElectricity = jObj.getString("showcustomermobileinelectricity");
                    String enableTranservedmr = jObj.getString("enabletranservedmr");
                    String downlineMasterDistPackage = jObj.getString("downlinemasterdistpackage");
                    String downlineDistributorPackage = jObj.getString("downlinedistributorpackage");
                    String downlineRetailerPackage = jObj.getString("downlineretailerpackage");
                    String enableEkoImps = jObj.getString("enableekoimps");
                    String allowCreateVendor = jObj.getString("allowcreatevendor");
                    String allowCreateDealer = jObj.getString("allowcreatedealer");
                    String allowCreateMDealer = jObj.getString("allowcreatemdealer");
                    String allowCreateSDealer = jObj.getString("allowcreatesdealer");
                    String saleTarget = jObj.getString("saletarget");
                    String totalsales = jObj.getString("totalsales");
                    String remainingtarget = jObj.getString("remainingtarget");
                    String totalsuccess = jObj.getString("totalsuccess");
                    String totalfailed = jObj.getString("totalfailed");
                    String totalpending = jObj.getString("totalpending");
                    String totalrefund = jObj.getString("totalrefund");
                    String enableInstantPayDmr = jObj.getString("enableinstantpaydmr");
                    String enableMplan = jObj.getString("enablemplan");
                    String enablePG = jObj.getString("enablepg");
                    String pgMinAmt = jObj.getString("pgminamt");
                    String pgMaxAmt = jObj.getString("pgmaxamt");
                    String enablePGMain = jObj.getString("enablepgmain");
                    String enablePGDmr = jObj.getString("enablepgdmr");
                    String razorpayKey = jObj.getString("razorpay_key");
                    String razorpayKeyDmr = jObj.getString("razorpay_key_dmr");
                    String enableAeps = jObj.getString("enableaeps");
                    String enableAepsSettlement = jObj.getString("enableaepssettlement");
                    String enableUpiNative = jObj.getString("enableupinative");
                    String enableScanToPay = jObj.getString("enablescantopay");
                    String enableKyc = jObj.getString("enablekyc");
                    String kycStatus = jObj.getString("kycstatus");
                    String kycRemark = jObj.getString("kycremark");
                    // KYC fields default to empty text and keep it when the reply has no usable
                    // "kyc" object.
                    String kycAadharNumber = "";
                    String kycPancard = "";
                    String kycAadharFilePath = "";
                    String kycAadharFile2Path = "";
                    String kycPancardFilePath = "";
                    String kycProfilePicPath = "";
                    String kycShopPicPath = "";

                    // "kyc" is optional: it is skipped when the key is absent or holds JSON null,
                    // which getString reads back as the text "null". When it is an object, all
                    // seven inner keys are required.
                    if (jObj.has("kyc") && !jObj.getString("kyc").equals("null")) {
                        JSONObject kycObject = jObj.getJSONObject("kyc");
                        kycAadharNumber = kycObject.getString("aadhaarnumber");
                        kycPancard = kycObject.getString("pancard");
                        kycAadharFilePath = kycObject.getString("aadhaarfilepath");
                        kycAadharFile2Path = kycObject.getString("aadhaarfile2path");
                        kycPancardFilePath = kycObject.getString("pancardfilepath");
                        kycProfilePicPath = kycObject.getString("profilepicturepath");
                        kycShopPicPath = kycObject.getString("shoppicturepath");
                    }


                    // "notices" must be present as an array, though it may be empty; each entry
                    // needs "message" and "type" and is added in array order.
                    JSONArray notices = jObj.getJSONArray("notices");
                    for (int i = 0; i < notices.length(); i++) {
                        JSONObject jnotice = notices.getJSONObject(i);
                        NoticeBean notice = new NoticeBean();
                        notice.setMessage(jnotice.getString("message"));
                        notice.setType(jnotice.getString("type"));
                        listview.add(notice);
                    }

                    String resposprovidername;
                    String resposmn;
                    String resposamt;
                    String resposdatetime;
                    String resposstatus;
                    // "lastrecharge" must be present but may be JSON null, which reads as the text
                    // "null". In that case the fields get fixed placeholders: empty text, the
                    // amount "0.0" and the timestamp text "null".
                    if (!jObj.getString("lastrecharge").equals("null")) {
                        JSONObject resposlastrecharge = jObj.getJSONObject("lastrecharge");
                        resposprovidername = resposlastrecharge.getString("providername");
                        resposmn = resposlastrecharge.getString("mn");
                        resposamt = resposlastrecharge.getString("amt");
                        resposdatetime = resposlastrecharge.getString("timestamp");
                        resposstatus = resposlastrecharge.getString("status");
                    } else {
                        resposprovidername = "";
                        resposmn = "";
                        resposamt = "0.0";
                        resposdatetime = "null";
                        resposstatus = "";
                    }

                    // Saving and the status callback happen only when "otpstatus" reads exactly
                    // "false".
                    if (otpStatus.equals("false")) {
                        // Arguments are matched to setLogin by position, so adding or moving a
                        // field means changing its declaration in SessionManager and the LOGINOTP
                        // call below, which uses the same order; the literal "" and "hi" values
                        // are passed unchanged.
                        session.setLogin(mContext, autologin, username, "", balance, lastlogin, lastactivity, email, showad, addunitId, apiToken, "hi",
                                firstname, lastname, outletname,
                                enableMobile, enablePostPaid, enableDth, enableDatacard, enableElectricity, enableGas, enableBroadband, enableInsurance, enableMoneyTransferImps,
                                enableDTHConnection, enableBusBooking, enableLandline, enableWaterBill,
                                dob, role, resposprovidername, resposmn, resposamt, resposdatetime, resposstatus,
                                allowAddBalance, allowReverseBalance, allowRequestPayment, allowUpdatePaymentRequests,
                                showBackground, backgroundImagePath,
                                enableClareImps,
                                separateDmrBalance,
                                dmrBalance,
                                iconPath,
                                enableMembers,
                                aadharNumber,
                                pancard,
                                gstin,
                                isAadharVerified,
                                isPancardVerified,
                                isGstinVerified,
                                aadharFilePath,
                                pancardFilePath,
                                validateAadharAndPan,
                                "",
                                showCustomerMobileInElectricity,
                                enableTranservedmr,
                                downlineMasterDistPackage, downlineDistributorPackage, downlineRetailerPackage, allowCreateVendor, allowCreateDealer, allowCreateMDealer, allowCreateSDealer,
                                enableInstantPayDmr, enableEkoImps,
                                kycAadharNumber, kycPancard, kycAadharFilePath, kycAadharFile2Path, kycPancardFilePath, kycProfilePicPath, kycShopPicPath, enableKyc, kycStatus, kycRemark,
                                enableMplan, saleTarget, totalsales, remainingtarget, totalsuccess, totalfailed, totalpending, totalrefund, pgMinAmt, pgMaxAmt, enablePG, enableAeps, enableAepsSettlement,
                                enablePGMain, enablePGDmr, razorpayKey, razorpayKeyDmr, enableUpiNative, enableScanToPay, enableLoan, enableFastag, enableCableTv, enableClubsAndAssociations, enableCreditCard,
                                enableEducationFees, enableHealthInsurance, enableHospital, enableHousingSociety, enableLifeInsurance, enableLpgGas, enableMunicipalServices, enableMunicipalTaxes,
                                enableMutualFund, enableSubscriptionFees);
                        // Notices are published to the static Constant.NOTICES and saved, then the
                        // raw reply is stored, all before the listener hears of success, so code
                        // that reacts to the callback finds the session already written.
                        Constant.NOTICES = listview;
                        session.setNotices(Constant.NOTICES);
                        session.setLogin(response);
                        // The listener gets "SUCCESS" with the server's "status" text.
                        requestListener.onStatus(resposcode, message);
                    }
                } else if (resposcode.equals("LOGINOTP")) {
                    // LOGINOTP reads the same keys as SUCCESS except "apiToken", with the same
                    // rule that any missing key aborts in the catch before anything is saved.
                    String balance = jObj.getString("balance");
                    String dmrBalance = jObj.getString("dmrbalance");
                    String lastlogin = jObj.getString("lastlogin");
                    String lastactivity = jObj.getString("lastactivity");
                    String email = jObj.getString("email");
                    String showad = jObj.getString("showad");
                    String addunitId = jObj.getString("addunitid");
                    String enableMobile = jObj.getString("enablemobile");
                    String enableDth = jObj.getString("enabledth");
                    String enableDatacard = jObj.getString("enabledatacard");
                    String enablePostPaid = jObj.getString("enablepostpaid");
                    String enableElectricity = jObj.getString("enableelectricity");
                    String enableGas = jObj.getString("enablegas");
                    String enableBroadband = jObj.getString("enablebroadband");
                    String enableInsurance = jObj.getString("enableinsurance");
                    String enableMoneyTransferImps = jObj.getString("enablemoneytransferimps");
                    String enableDTHConnection = jObj.getString("enabledthconnection");
                    String enableBusBooking = jObj.getString("enablebusbooking");
                    String enableLandline = jObj.getString("enablelandline");
                    String enableWaterBill = jObj.getString("enablewaterbill");
                    String enableLoan = jObj.getString("enableloan");
                    String enableFastag = jObj.getString("enablefastag");
                    String enableCableTv = jObj.getString("enablecabletv");
                    String enableClubsAndAssociations = jObj.getString("enableclubsandassociations");
                    String enableCreditCard = jObj.getString("enablecreditcard");
                    String enableEducationFees = jObj.getString("enableeducationfees");
                    String enableHealthInsurance = jObj.getString("enablehealthinsurance");
                    String enableHospital = jObj.getString("enablehospital");
                    String enableHousingSociety = jObj.getString("enablehousingsociety");
                    String enableLifeInsurance = jObj.getString("enablelifeinsurance");
                    String enableLpgGas = jObj.getString("enablelpggas");
                    String enableMunicipalServices = jObj.getString("enablemunicipalservices");
                    String enableMunicipalTaxes = jObj.getString("enablemunicipaltaxes");
                    String enableMutualFund = jObj.getString("enablemutualfund");
                    String enableSubscriptionFees = jObj.getString("enablesubscriptionfees");
                    String firstname = jObj.getString("firstname");
                    String lastname = jObj.getString("lastname");
                    String outletname = jObj.getString("outletname");
                    String dob = jObj.getString("dob");
                    String role = jObj.getString("role");
                    String allowAddBalance = jObj.getString("allowaddbalance");
                    String allowReverseBalance = jObj.getString("allowreversebalance");
                    String allowRequestPayment = jObj.getString("allowrequestpayment");
                    String allowUpdatePaymentRequests = jObj.getString("allowupdatepaymentrequests");
                    String otpStatus = jObj.getString("otpstatus");
                    String showBackground = jObj.getString("showbackground");
                    String backgroundImagePath = jObj.getString("backgroundimagepath");
                    String enableClareImps = jObj.getString("enableclareimps");
                    String separateDmrBalance = jObj.getString("separatedmrbalance");
                    String iconPath = jObj.getString("iconpath");
                    String enableMembers = jObj.getString("enablemembers");
                    String aadharNumber = jObj.getString("aadhaarnumber");
                    String pancard = jObj.getString("pancard");
                    String gstin = jObj.getString("gstin");
                    String isAadharVerified = jObj.getString("isaadharverified");
                    String isPancardVerified = jObj.getString("ispancardverified");
                    String isGstinVerified = jObj.getString("isgstinverified");
                    String aadharFilePath = jObj.getString("aadhaarfilepath");
                    String pancardFilePath = jObj.getString("pancardfilepath");
                    String validateAadharAndPan = jObj.getString("validateaadharandpan");
                    String showCustomerMobileInElectricity = jObj.getString("showcustomermobileinelectricity");
                    String enableTranservedmr = jObj.getString("enabletranservedmr");
                    String downlineMasterDistPackage = jObj.getString("downlinemasterdistpackage");
                    String downlineDistributorPackage = jObj.getString("downlinedistributorpackage");
                    String downlineRetailerPackage = jObj.getString("downlineretailerpackage");
                    String enableEkoImps = jObj.getString("enableekoimps");
                    String allowCreateVendor = jObj.getString("allowcreatevendor");
                    String allowCreateDealer = jObj.getString("allowcreatedealer");
                    String allowCreateMDealer = jObj.getString("allowcreatemdealer");
                    String allowCreateSDealer = jObj.getString("allowcreatesdealer");
                    String saleTarget = jObj.getString("saletarget");
                    String totalsales = jObj.getString("totalsales");
                    String remainingtarget = jObj.getString("remainingtarget");
                    String totalsuccess = jObj.getString("totalsuccess");
                    String totalfailed = jObj.getString("totalfailed");
                    String totalpending = jObj.getString("totalpending");
                    String totalrefund = jObj.getString("totalrefund");
                    String enableInstantPayDmr = jObj.getString("enableinstantpaydmr");
                    String enableMplan = jObj.getString("enablemplan");
                    String enablePG = jObj.getString("enablepg");
                    String pgMinAmt = jObj.getString("pgminamt");
                    String pgMaxAmt = jObj.getString("pgmaxamt");
                    String enablePGMain = jObj.getString("enablepgmain");
                    String enablePGDmr = jObj.getString("enablepgdmr");
                    String razorpayKey = jObj.getString("razorpay_key");
                    String razorpayKeyDmr = jObj.getString("razorpay_key_dmr");
                    String enableAeps = jObj.getString("enableaeps");
                    String enableAepsSettlement = jObj.getString("enableaepssettlement");
                    String enableUpiNative = jObj.getString("enableupinative");
                    String enableScanToPay = jObj.getString("enablescantopay");
                    String enableKyc = jObj.getString("enablekyc");
                    String kycStatus = jObj.getString("kycstatus");
                    String kycRemark = jObj.getString("kycremark");
                    String kycAadharNumber = "";
                    String kycPancard = "";
                    String kycAadharFilePath = "";
                    String kycAadharFile2Path = "";
                    String kycPancardFilePath = "";
                    String kycProfilePicPath = "";
                    String kycShopPicPath = "";

                    // KYC data is handled as in the SUCCESS branch: optional, skipped when absent
                    // or null.
                    if (jObj.has("kyc") && !jObj.getString("kyc").equals("null")) {
                        JSONObject kycObject = jObj.getJSONObject("kyc");
                        kycAadharNumber = kycObject.getString("aadhaarnumber");
                        kycPancard = kycObject.getString("pancard");
                        kycAadharFilePath = kycObject.getString("aadhaarfilepath");
                        kycAadharFile2Path = kycObject.getString("aadhaarfile2path");
                        kycPancardFilePath = kycObject.getString("pancardfilepath");
                        kycProfilePicPath = kycObject.getString("profilepicturepath");
                        kycShopPicPath = kycObject.getString("shoppicturepath");
                    }

                    // Same notice rules as the SUCCESS branch; the entries go into the list that
                    // was started fresh for this reply.
                    JSONArray otpNotices = jObj.getJSONArray("notices");
                    for (int i = 0; i < otpNotices.length(); i++) {
                        JSONObject jnoticeOtp = otpNotices.getJSONObject(i);
                        NoticeBean notice = new NoticeBean();
                        notice.setMessage(jnoticeOtp.getString("message"));
                        notice.setType(jnoticeOtp.getString("type"));
                        listview.add(notice);
                    }


                    String resposprovidername;
                    String resposmn;
                    String resposamt;
                    String resposdatetime;
                    String resposstatus;
                    // The same "lastrecharge" placeholders apply when the value is JSON null.
                    if (!jObj.getString("lastrecharge").equals("null")) {
                        JSONObject resposlastrecharge = jObj.getJSONObject("lastrecharge");
                        resposprovidername = resposlastrecharge.getString("providername");
                        resposmn = resposlastrecharge.getString("mn");
                        resposamt = resposlastrecharge.getString("amt");
                        resposdatetime = resposlastrecharge.getString("timestamp");
                        resposstatus = resposlastrecharge.getString("status");
                    } else {
                        resposprovidername = "";
                        resposmn = "";
                        resposamt = "0.0";
                        resposdatetime = "null";
                        resposstatus = "";
                    }

                    // Here saving and the callback need "otpstatus" to be exactly "true", the
                    // reverse of the test in the SUCCESS branch.
                    if (otpStatus.equals("true")) {
                        // The state argument is fixed to "logout" and the token slot gets "0", so
                        // the session records the user as not logged in and holds no token from
                        // this reply; every other argument keeps the SUCCESS order.
                        session.setLogin(mContext, "logout", username, "", balance, lastlogin, lastactivity, email, showad, addunitId, "0", "hi",
                                firstname, lastname, outletname,
                                enableMobile, enablePostPaid, enableDth, enableDatacard, enableElectricity, enableGas, enableBroadband, enableInsurance, enableMoneyTransferImps,
                                enableDTHConnection, enableBusBooking, enableLandline, enableWaterBill,
                                dob, role, resposprovidername, resposmn, resposamt, resposdatetime, resposstatus,
                                allowAddBalance, allowReverseBalance, allowRequestPayment, allowUpdatePaymentRequests,
                                showBackground, backgroundImagePath,
                                enableClareImps,
                                separateDmrBalance,
                                dmrBalance,
                                iconPath,
                                enableMembers,
                                aadharNumber,
                                pancard,
                                gstin,
                                isAadharVerified,
                                isPancardVerified,
                                isGstinVerified,
                                aadharFilePath,
                                pancardFilePath,
                                validateAadharAndPan,
                                "",
                                showCustomerMobileInElectricity,
                                enableTranservedmr,
                                downlineMasterDistPackage, downlineDistributorPackage, downlineRetailerPackage, allowCreateVendor, allowCreateDealer, allowCreateMDealer, allowCreateSDealer,
                                enableInstantPayDmr, enableEkoImps,
                                kycAadharNumber, kycPancard, kycAadharFilePath, kycAadharFile2Path, kycPancardFilePath, kycProfilePicPath, kycShopPicPath, enableKyc, kycStatus, kycRemark,
                                enableMplan, saleTarget, totalsales, remainingtarget, totalsuccess, totalfailed, totalpending, totalrefund, pgMinAmt, pgMaxAmt, enablePG, enableAeps, enableAepsSettlement,
                                enablePGMain, enablePGDmr, razorpayKey, razorpayKeyDmr, enableUpiNative, enableScanToPay, enableLoan, enableFastag, enableCableTv, enableClubsAndAssociations, enableCreditCard,
                                enableEducationFees, enableHealthInsurance, enableHospital, enableHousingSociety, enableLifeInsurance, enableLpgGas, enableMunicipalServices, enableMunicipalTaxes,
                                enableMutualFund, enableSubscriptionFees);
                        Constant.NOTICES = listview;
                        session.setNotices(Constant.NOTICES);
                        session.setLogin(response);
                        // The listener receives "LOGINOTP" as the code, which lets the caller tell
                        // this outcome apart from SUCCESS.
                        requestListener.onStatus(resposcode, message);
                    }
                } else if (resposcode.equals("FAILED")) {
                    // FAILED is passed through with the server's message; the session and the
                    // notices are left as they were.
                    requestListener.onStatus(resposcode, message);
                } else {
                    // Any other status code, such as "PENDING", reaches the listener as "ERROR"
                    // but keeps the server's own message.
                    requestListener.onStatus("ERROR", message);
                }
            }

        } catch (Exception e) {
            // This catch also covers exceptions from the session and listener calls, not only from
            // parsing. The crash report names the exception's type after the parameter names, never
            // the reply, which holds the token and identity numbers.
            requestListener.onStatus("ERROR", "Something wrong happening!!!");
            FirebaseCrashlytics.getInstance().recordException(new Exception(paramsval + " " + e.getClass().getName()));
            if (AppConfig.LOG)
                Log.e(TAG, e.toString());
        }
        // Runs after every outcome, including the catch, and logs the raw reply only when
        // AppConfig.LOG is on.
        if (AppConfig.LOG)
            Log.e(TAG, "Response  :: " + response);
    }

}
