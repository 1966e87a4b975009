// Stand-in for a fingerprint device's RD service app and its device, which can't be had here.
// Given the intent ScanFingerprintDataActivity started (INFO or CAPTURE), it returns the result
// intent an RD service app would. Used by the example and the tests only.
package stubs;

import android.content.Intent;
import android.util.Base64;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilderFactory;

public class RdServiceStub {

    public boolean connected = true;
    public boolean registered = true;

    private final String rdsId;

    /** rdsId: the RD service's package, which it names as its id */
    public RdServiceStub(String rdsId) {
        this.rdsId = rdsId;
    }

    public Intent answer(Intent request) throws Exception {
        Intent result = new Intent();
        if (request.getAction().equals("in.gov.uidai.rdservice.fp.INFO")) {
            if (!connected) {
                result.putExtra("DNC", "Device not connected");
            } else if (!registered) {
                result.putExtra("DNR", "Device not registered");
            } else {
                result.putExtra("RD_SERVICE_INFO", "<RDService status=\"READY\" info=\"" + rdsId + "\">\n"
                        + "  <Interface id=\"DEVICEINFO\" path=\"in.gov.uidai.rdservice.fp.INFO\"/>\n"
                        + "  <Interface id=\"CAPTURE\" path=\"in.gov.uidai.rdservice.fp.CAPTURE\"/>\n"
                        + "</RDService>");
                result.putExtra("DEVICE_INFO", "<DeviceInfo dpId=\"STUB.DP\" rdsId=\"" + rdsId
                        + "\" rdsVer=\"1.0.0\" mi=\"STUB-FP-1\" mc=\"MIIB\" dc=\"" + java.util.UUID.randomUUID() + "\"/>");
            }
            return result;
        }
        Element opts;
        try {
            opts = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request.getStringExtra("PID_OPTIONS"))))
                    .getElementsByTagName("Opts").item(0);
        } catch (Exception e) {
            opts = null;
        }
        if (opts == null) {
            return result.putExtra("PID_DATA", "<PidData>\n  <Resp errCode=\"710\" errInfo=\"Invalid PidOptions\" fCount=\"0\" fType=\"0\"/>\n"
                    + "  <Skey ci=\"\"></Skey>\n  <Hmac></Hmac>\n  <Data type=\"X\"></Data>\n</PidData>");
        }
        // the capture: a fresh session key encrypts the PID block; Hmac is the block's hash
        byte[] sample = new byte[64];
        new SecureRandom().nextBytes(sample);
        String pid = "<Pid ts=\"" + System.currentTimeMillis() + "\" ver=\"2.0\"><Bios><Bio type=\"FMR\">"
                + Base64.encodeToString(sample, Base64.NO_WRAP) + "</Bio></Bios></Pid>";
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] data = cipher.doFinal(pid.getBytes(StandardCharsets.UTF_8));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(pid.getBytes(StandardCharsets.UTF_8));
        // Unlike a real RD service, which sends the session key encrypted with the UIDAI public
        // key and the Pid hash encrypted with the session key, this stub puts the raw AES key in
        // Skey and the bare SHA-256 hash in Hmac, and it encrypts Data with ECB mode. So anything
        // that reads these back learns nothing about how a real device's reply would decode.
        return result.putExtra("PID_DATA", "<PidData>\n  <Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\""
                + opts.getAttribute("fCount") + "\" fType=\"" + opts.getAttribute("fType") + "\" nmPoints=\"30\" qScore=\"80\"/>\n"
                + "  <DeviceInfo rdsId=\"" + rdsId + "\" rdsVer=\"1.0.0\"/>\n"
                + "  <Skey ci=\"20301231\">" + Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP) + "</Skey>\n"
                + "  <Hmac>" + Base64.encodeToString(hash, Base64.NO_WRAP) + "</Hmac>\n"
                + "  <Data type=\"X\">" + Base64.encodeToString(data, Base64.NO_WRAP) + "</Data>\n</PidData>");
    }
}
