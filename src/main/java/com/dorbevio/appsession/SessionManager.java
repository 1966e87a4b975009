/*
 * Keeps the logged-in user's session in the private SharedPreferences file "session".
 * setLogin(Context, String...) writes one string for each entry of LOGIN_KEYS, setLogin(String)
 * keeps the raw reply, and setNotices stores the notice list as Gson JSON. The getters read values
 * back from the same file and give "" when a value is absent. The constructor's pref and the
 * editor that setLogin opens from its own context use the same file name, so a value written
 * through one is read through the other. Every write goes through commit, so it is on disk before
 * the method returns.
 */
package com.dorbevio.appsession;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dorbevio.model.NoticeBean;
import com.google.gson.Gson;

import java.util.List;

/**
 * The logged-in user's session, kept in the app's SharedPreferences.
 */
public class SessionManager {

    /**
     * File name shared by every read and write here; the tests open "session" directly to check
     * what a login stored.
     */
    private static final String PREF_NAME = "session";
    /**
     * The same key as "apitoken" in LOGIN_KEYS, so getUSER_API_TOKEN returns the token that
     * setLogin(Context, String...) last stored.
     */
    private static final String KEY_API_TOKEN = "apitoken";
    private static final String KEY_REG_ID = "regid";
    private static final String KEY_NOTICES = "notices";
    /**
     * Holds only the last raw reply, because each setLogin(String) replaces it.
     */
    private static final String KEY_LOGIN_RESPONSE = "loginresponse";
    /**
     * The keys of setLogin's values, in the order they are passed. The values the caller fills
     * with a fixed text are "password" (""), "language" ("hi") and "reserved" ("").
     */
    private static final String[] LOGIN_KEYS = {
            "state", "username", "password", "balance", "lastlogin", "lastactivity", "email", "showad",
            "addunitid", "apitoken", "language", "firstname", "lastname", "outletname", "enablemobile",
            "enablepostpaid", "enabledth", "enabledatacard", "enableelectricity", "enablegas",
            "enablebroadband", "enableinsurance", "enablemoneytransferimps", "enabledthconnection",
            "enablebusbooking", "enablelandline", "enablewaterbill", "dob", "role",
            "lastrechargeprovidername", "lastrechargemn", "lastrechargeamt", "lastrechargetimestamp",
            "lastrechargestatus", "allowaddbalance", "allowreversebalance", "allowrequestpayment",
            "allowupdatepaymentrequests", "showbackground", "backgroundimagepath", "enableclareimps",
            "separatedmrbalance", "dmrbalance", "iconpath", "enablemembers", "aadharnumber", "pancard",
            "gstin", "isaadharverified", "ispancardverified", "isgstinverified", "aadharfilepath",
            "pancardfilepath", "validateaadharandpan", "reserved", "showcustomermobileinelectricity",
            "enabletranservedmr", "downlinemasterdistpackage", "downlinedistributorpackage",
            "downlineretailerpackage", "allowcreatevendor", "allowcreatedealer", "allowcreatemdealer",
            "allowcreatesdealer", "enableinstantpaydmr", "enableekoimps", "kycaadharnumber", "kycpancard",
            "kycaadharfilepath", "kycaadharfile2path", "kycpancardfilepath", "kycprofilepicpath",
            "kycshoppicpath", "enablekyc", "kycstatus", "kycremark", "enablemplan", "saletarget",
            "totalsales", "remainingtarget", "totalsuccess", "totalfailed", "totalpending", "totalrefund",
            "pgminamt", "pgmaxamt", "enablepg", "enableaeps", "enableaepssettlement", "enablepgmain",
            "enablepgdmr", "razorpaykey", "razorpaykeydmr", "enableupinative", "enablescantopay",
            "enableloan", "enablefastag", "enablecabletv", "enableclubsandassociations", "enablecreditcard",
            "enableeducationfees", "enablehealthinsurance", "enablehospital", "enablehousingsociety",
            "enablelifeinsurance", "enablelpggas", "enablemunicipalservices", "enablemunicipaltaxes",
            "enablemutualfund", "enablesubscriptionfees"
    };

    private final Context mContext;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        mContext = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the login profile: one value for each of LOGIN_KEYS, in that order.
     */
    public void setLogin(Context context, String... values) {
        // A list one value short would otherwise shift every later value under the wrong key; it
        // throws before anything is written.
        if (values.length != LOGIN_KEYS.length) {
            throw new IllegalArgumentException("setLogin takes " + LOGIN_KEYS.length + " values, got " + values.length);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        // Pairs by position: values[0] goes under "state", values[1] under "username", and so on
        // to the last key.
        for (int i = 0; i < values.length; i++) {
            editor.putString(LOGIN_KEYS[i], values[i]);
        }
        // One synchronous write for all the keys, so a reader never sees half a profile.
        editor.commit();
    }

    /**
     * Stores the raw login reply.
     */
    public void setLogin(String response) {
        pref.edit().putString(KEY_LOGIN_RESPONSE, response).commit();
    }

    public void setNotices(List<NoticeBean> notices) {
        // Serialises each NoticeBean's message and type fields; the whole JSON array replaces the
        // previous one.
        pref.edit().putString(KEY_NOTICES, new Gson().toJson(notices)).commit();
    }

    public String getUSER_API_TOKEN() {
        // "" while no login has stored a token.
        return pref.getString(KEY_API_TOKEN, "");
    }

    public String getDeviceID() {
        // Read through the context that was given to the constructor; the value is per device, not
        // per login.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The push registration id, "" while none is stored.
     */
    public String getRegID() {
        return pref.getString(KEY_REG_ID, "");
    }
}
