/*
 * Runs the app's startup under Robolectric, then four logins against a local LoginServerStub and
 * one fingerprint capture, and prints what each one returns. The login helper calls
 * LoginRequest.serverRequest and runs the main looper until the listener fires. It then prints the
 * listener's status and message along with the session's state and token. The capture path starts
 * ScanFingerprintDataActivity from a host activity, taps the installed device, answers the
 * activity's info request and then its capture request with RdServiceStub replies, and finally
 * reads the result intent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbevio.requestmanager.LoginRequest;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lordafen.scandata.AepsDeviceList;
import com.lordafen.scandata.Constants;
import com.lordafen.scandata.R;
import com.lordafen.scandata.ScanFingerprintDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubs.LoginServerStub;
import stubs.RdServiceStub;

/**
 * The example (mvn -B -q test -Dtest=Example): does the host's part under Robolectric, calls the
 * two entry points as app code would against the stand-ins in stubs/, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // what Android does at process start: the device's id, Firebase from the manifest's provider
        Application app = RuntimeEnvironment.getApplication();
        // Gives SessionManager.getDeviceID a fixed value to return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d2c3b4a596877");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lordafen.scandata.firebaseinitprovider");

        // Stopped in the finally block, so the server's thread ends even when a login throws.
        LoginServerStub server = new LoginServerStub();
        try {
            System.out.println("== Login against " + server.url());
            login(app, server, "manual login, retailer1", "0", "retailer1", "secret123");
            // Must run after the first login, because an auto-login sends the token that login
            // stored; username and password are null here.
            login(app, server, "auto-login", "1", null, null);
            login(app, server, "wrong password, retailer1", "0", "retailer1", "guess");
            // The tests expect this account to give LOGINOTP with the state "logout" and the token
            // "0".
            login(app, server, "OTP account, distributor2", "0", "distributor2", "otp-pass");
        } finally {
            server.stop();
        }

        System.out.println("== Fingerprint capture");
        ArrayList<AepsDeviceList> devices = new ArrayList<>();
        // The same options serve both as the AEPS and the 2FA request of each device.
        String aeps = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" env=\"P\"/></PidOptions>";
        devices.add(new AepsDeviceList("com.mantra.rdservice", aeps, aeps));
        devices.add(new AepsDeviceList("com.scl.rdservice", aeps, aeps));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.mantra.rdservice";
        // Only the first device's package is installed, so tapping row 0 leads to the RD service
        // instead of a store page.
        shadowOf(app.getPackageManager()).installPackage(installed);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The flags are request2fa, requestaeps and requestekyc, so this asks for an AEPS capture
        // with the device's requestaeps options.
        ScanFingerprintDataActivity.startWithResult(host, devices, false, true, false);
        // Robolectric only records the start, so the activity is built from that exact intent to
        // receive its extras.
        Intent start = shadowOf(host).getNextStartedActivityForResult().intent;
        ScanFingerprintDataActivity activity = Robolectric.buildActivity(ScanFingerprintDataActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvDeviceList);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        RdServiceStub rdService = new RdServiceStub("com.mantra.rdservice");
        // Two rounds: first the info request, then the capture request that the activity starts
        // after the info reply.
        for (int i = 0; i < 2; i++) {
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("RD service asked: " + request.getAction());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, rdService.answer(request));
            // Result handling and the next start are posted to the main looper, so it is idled
            // before the next request is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The tests expect this view to show the PID options that were sent with the capture
        // request.
        System.out.println("PID options shown: " + ((TextView) activity.findViewById(R.id.debugText)).getText());
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("CAPTURE_DATA_STATUS: " + result.getStringExtra(Constants.INTENTS.CAPTURE_DATA_STATUS));
        System.out.println("CAPTURE_DATA: " + result.getStringExtra(Constants.INTENTS.CAPTURE_DATA));
    }

    private static void login(Application app, LoginServerStub server, String what, String autologin, String user, String password) throws Exception {
        String[] got = new String[2];
        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", password);
        LoginRequest.getInstance(app).serverRequest((code, message) -> {
            got[0] = code;
            got[1] = message;
        }, user, autologin, false, server.url(), params);
        // Volley posts its replies to the main looper, and Robolectric runs them only when that
        // looper is idled. After 10 s got stays null and null is printed.
        for (long deadline = System.currentTimeMillis() + 10000; got[0] == null && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Mode 0 is MODE_PRIVATE, the same file SessionManager writes.
        SharedPreferences session = app.getSharedPreferences("session", 0);
        System.out.println(what + ": " + got[0] + " \"" + got[1] + "\"; session state=" + session.getString("state", null)
                + " token=" + session.getString("apitoken", null));
    }
}
