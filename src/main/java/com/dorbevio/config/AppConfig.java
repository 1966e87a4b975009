/*
 * Holds the form parameter names, fixed values and user-facing error texts that request managers
 * share. The tests expect VER to be sent with VERSION_NAME and FORMAT with JSON, and expect a
 * login's HTTP failures to reach the listener as the ERROR texts below.
 */
package com.dorbevio.config;

/**
 * Request parameter names, fixed values and user messages shared by the request managers.
 */
public class AppConfig {

    /**
     * Form parameter names: a login request puts its values under these keys.
     */
    public static final String API_TOKEN = "apitoken";
    public static final String IP = "deviceid";
    public static final String REG = "regid";
    public static final String VER = "version";
    public static final String FORMAT = "format";
    public static final String JSON = "json";
    /**
     * The app's version name, as android:versionName in the manifest.
     */
    public static final String VERSION_NAME = "1.0";
    /**
     * Debug logging switch.
     */
    public static final boolean LOG = false;

    /**
     * The tests expect HTTP 404, 500 and 503 replies to map to these texts, and any other code,
     * such as 400, to the generic ERROR text.
     */
    public static final String ERROR404 = "Requested resource not found!";
    public static final String ERROR500 = "Something went wrong at server!";
    public static final String ERROR503 = "Server is unavailable, please try again later!";
    public static final String ERROR504 = "Server took too long to respond, please try again!";
    public static final String ERROR = "Unexpected error, please try again!";
}
