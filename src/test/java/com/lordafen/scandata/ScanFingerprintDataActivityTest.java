/*
 * Robolectric tests of ScanFingerprintDataActivity, driven the way a calling app would drive it.
 * open starts the activity from a host through startWithResult, and install registers an RD
 * service package. tap picks a row, answer replies to the activity's next request, and snackbar
 * reads the message that is shown. The tests cover listing the devices, closing, the store
 * redirect for a missing package, and how the info reply gates a capture and chooses the PID
 * options. They also cover how the capture reply becomes the result or a message.
 */
package com.lordafen.scandata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

import stubs.RdServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ScanFingerprintDataActivityTest {

    /**
     * Used as the installed device's package, or as the missing one when install is skipped.
     */
    private static final String MANTRA = "com.mantra.rdservice";

    /** Starts the picker from a host activity as app code does; the picker is set up. */
    private ScanFingerprintDataActivity open(boolean request2fa, boolean requestaeps, boolean requestekyc, AepsDeviceList... devices) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScanFingerprintDataActivity.startWithResult(host, new ArrayList<>(java.util.Arrays.asList(devices)), request2fa, requestaeps, requestekyc);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Checks that the activity was started for a result with CAPTURE_DATA_REQUEST.
        assertEquals(Constants.CAPTURE_DATA_REQUEST, started.requestCode);
        // Built from the recorded intent, so the device list and flags arrive as extras.
        return Robolectric.buildActivity(ScanFingerprintDataActivity.class, started.intent).setup().get();
    }

    private static AepsDeviceList device(String rdservicepackage, String requestaeps, String request2fa) {
        return new AepsDeviceList(rdservicepackage, requestaeps, request2fa);
    }

    private static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Without this call the package manager reports the RD service as missing, and a tap opens
        // the store page.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Taps the row of the device at position and lets the activity run. */
    private static void tap(ScanFingerprintDataActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvDeviceList);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The tap's follow-up work runs on the main looper, so it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next request the activity started for a result, answered with reply (the RD service's when null). */
    private static Intent answer(ScanFingerprintDataActivity activity, RdServiceStub rdService, Intent reply) throws Exception {
        // get consumes the request, so the next call sees the one after it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, reply != null ? reply : rdService.answer(request));
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /**
     * The snackbar's text, after which it is left to time out: a snackbar queued behind one still
     * shown is only weakly held, so a garbage collection could drop the next test's.
     */
    private static String snackbar(Activity activity) {
        // The view is looked up before idling, so its text can still be read after the snackbar
        // times out.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void pickerListsEveryDeviceSent() {
        ScanFingerprintDataActivity activity = open(false, true, false, device(MANTRA, null, null), device("com.scl.rdservice", null, null));
        RecyclerView list = activity.findViewById(R.id.rvDeviceList);
        assertEquals(2, list.getAdapter().getItemCount());
        // The row's item view is the TextView itself, so it is cast directly.
        TextView second = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("com.scl.rdservice", second.getText().toString());
    }

    @Test
    public void closeReturnsCancelled() {
        ScanFingerprintDataActivity activity = open(false, true, false, device(MANTRA, null, null));
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
        // Closing reports RESULT_OK, not RESULT_CANCELED, so a caller must read the status extra
        // to know the user closed the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("CANCELLED", result.getStringExtra(Constants.INTENTS.CAPTURE_DATA_STATUS));
        // CAPTURE_DATA is "" rather than absent.
        assertEquals("", result.getStringExtra(Constants.INTENTS.CAPTURE_DATA));
    }

    @Test
    public void missingRdServiceOpensItsStorePage() {
        ScanFingerprintDataActivity activity = open(false, true, false, device(MANTRA, null, null));
        tap(activity, 0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // With the package missing, the tap opens the package's store page instead of the RD
        // service.
        assertEquals("market://details?id=" + MANTRA, started.getDataString());
        // The store page is the only activity started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // no app opens the store link either: the reason is shown and the picker stays
        activity = open(false, true, false, device(MANTRA, null, null));
        // Makes Robolectric fail a start that no activity resolves, the same as a device with no
        // store app.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, 0);
        // The snackbar shows the failure's message, which here is the intent's action.
        assertEquals(Intent.ACTION_VIEW, snackbar(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void infoAnswerDecidesWhetherAndHowToCapture() throws Exception {
        // answers that stop before a capture: {extra replaced, message shown, its new value or none}
        String[][] cases = {
                {"DNC", "Device not connected", "1"}, {"DNR", "Device not registered", "1"}, {"RD_SERVICE_INFO", "RD Info empty"},
                {"RD_SERVICE_INFO", "Device not connected! Please confirm", "<Other/>"},
                {"DEVICE_INFO", "Device info not found", " "}};
        for (String[] c : cases) {
            // eKYC is requested, so the device's own PID options are never used.
            ScanFingerprintDataActivity activity = open(false, false, true, device(MANTRA, null, null));
            install(activity, MANTRA);
            tap(activity, 0);
            // The RdServiceStub info reply, which the case then changes.
            Intent reply = new RdServiceStub(MANTRA).answer(new Intent(Constants.CUSTOM_ACTION_INFO_FINGERPRINT));
            reply.removeExtra(c[0]);
            // Two-element cases only remove the extra; three-element ones put back the given
            // value.
            if (c.length > 2) reply.putExtra(c[0], c[2]);
            // The request being answered must be the info request.
            assertEquals(Constants.CUSTOM_ACTION_INFO_FINGERPRINT, answer(activity, null, reply).getAction());
            assertEquals(c[1], snackbar(activity));
            // Each of these replies stops the flow before any capture starts.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }

        // eKYC: the PID options for the device's package; AEPS and 2FA: the device's own
        AepsDeviceList both = device("com.secugen.rdservice", "<PidOptions aeps/>", "<PidOptions 2fa/>");
        // Each row is {request2fa, requestaeps, requestekyc}, and each matches the expected entry
        // at the same index.
        boolean[][] flags = {{false, false, true}, {false, true, false}, {true, false, false}};
        // eKYC builds options for the package with posh="LEFT_THUMB"; AEPS and 2FA send the
        // device's requestaeps and request2fa as they are.
        String[] expected = {"posh=\"LEFT_THUMB\"", "<PidOptions aeps/>", "<PidOptions 2fa/>"};
        for (int i = 0; i < flags.length; i++) {
            ScanFingerprintDataActivity activity = open(flags[i][0], flags[i][1], flags[i][2], both);
            install(activity, both.getRdservicepackage());
            tap(activity, 0);
            answer(activity, new RdServiceStub(both.getRdservicepackage()), null);
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Constants.CUSTOM_ACTION_CAPTURE_FINGERPRINT, capture.getAction());
            String options = capture.getStringExtra("PID_OPTIONS");
            assertTrue(options, options.contains(expected[i]));
            // The debug view shows exactly the PID options that were sent.
            assertEquals(options, ((TextView) activity.findViewById(R.id.debugText)).getText().toString());
        }
    }

    @Test
    public void captureAnswerReturnsPidDataOrShowsWhyNot() throws Exception {
        RdServiceStub rdService = new RdServiceStub(MANTRA);
        ScanFingerprintDataActivity activity = open(false, true, false,
                device(MANTRA, "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\"/></PidOptions>", null));
        install(activity, MANTRA);
        tap(activity, 0);
        answer(activity, rdService, null);
        // peek leaves the capture request in place for answer to consume; the reply is built here
        // so its XML can be compared with the result.
        Intent pid = rdService.answer(shadowOf(activity).peekNextStartedActivityForResult().intent);
        answer(activity, rdService, pid);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("SUCCESS", result.getStringExtra(Constants.INTENTS.CAPTURE_DATA_STATUS));
        JSONObject json = new JSONObject(result.getStringExtra(Constants.INTENTS.CAPTURE_DATA));
        String xml = pid.getStringExtra("PID_DATA");
        // sessionKey, hmac and piddata are the text contents of Skey, Hmac and Data in the PID
        // XML.
        assertTrue(xml.contains("<Skey ci=\"20301231\">" + json.getString("sessionKey") + "</Skey>"));
        assertTrue(xml.contains("<Hmac>" + json.getString("hmac") + "</Hmac>"));
        assertTrue(xml.contains(json.getString("piddata") + "</Data>"));
        // raw is the PID XML with the newlines and two-space indents between tags removed, as
        // formatRawXml does.
        assertEquals(xml.replace("\n", "").replace("  <", "<"), json.getString("raw"));

        // options the device can't read: blank fields, the device's errInfo; no PID XML at all: retry
        String[][] cases = {{"<PidOptions", null, "Invalid PidOptions"}, {"<PidOptions/>", "not xml", "Retry! Capture Failed"}};
        for (String[] c : cases) {
            activity = open(false, true, false, device(MANTRA, c[0], null));
            install(activity, MANTRA);
            tap(activity, 0);
            answer(activity, rdService, null);
            // A reply whose PID_DATA is not PidData XML makes splitCaptureResponse return null.
            answer(activity, rdService, c[1] == null ? null : new Intent().putExtra("PID_DATA", c[1]));
            assertEquals(c[2], snackbar(activity));
            // A failed capture leaves the picker open, so the user can try again.
            assertFalse(activity.isFinishing());
        }
    }
}
