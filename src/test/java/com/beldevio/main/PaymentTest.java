/*
 * Exercises the payment library against a local gateway: placing an order, the case where no
 * wallet is installed, the hand-off to the wallet with its result reported back through a bound
 * AIDL service, an API key the gateway refuses, and the library's AES scheme. placeOrder connects
 * the library's listener to the results list, so each test reads whatever outcome the library
 * reports. The library's log lines, captured by ShadowLog, give the encrypted order and the
 * payResult messages. aes decrypts a buffer made of a 16-byte IV followed by CBC ciphertext
 * without using Crypto, which pins down the library's format.
 */
package com.beldevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.util.Base64;

import com.telverel.zapppaylibrary.CallAPI;
import com.telverel.zapppaylibrary.Crypto;
import com.telverel.zapppaylibrary.SPay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import torrevik.paylibrary.SarawakPayResultService;
import torrevik.paylibrary.SarawerPayAidl;

public class PaymentTest extends AppTest {
    /**
     * KEY is 13 characters long; the AES key checked below is KEY followed by the first three
     * characters of SECRET, 16 bytes in all.
     */
    private static final String GATEWAY = "http://127.0.0.1:8089/gateway", KEY = "SPAYTESTKEY01", SECRET = "s3cr3t-merchant";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each method, so this list starts empty in every test.
     */
    private final List<JSONObject> results = new ArrayList<>();

    /** README's "Paying with SPay". */
    private void placeOrder(Context context, String apiKey) {
        SPay spay = new SPay(apiKey, SECRET, context, GATEWAY);
        spay.setSPayListener(results::add);
        // placeOrderSP returns done once the order is handed off; the outcome arrives later
        // through the listener, so callers wait on results.
        assertEquals("done", spay.placeOrderSP("SC0001", "INV-1001", 150.00f, "Outstanding balance"));
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void orderWithoutWalletEndsUnpaid() throws Exception {
        placeOrder(app, KEY);
        waitFor(() -> !results.isEmpty());
        // With no wallet installed the library reports payment_failed, shown here as the exact
        // JSON.
        assertEquals("{\"status\":\"error\",\"msg\":\"payment_failed\"}", results.get(0).toString());
        assertTrue(logged("payResult: fail"));
        // The order is logged encrypted under the enc_data tag; decrypting it with the same key
        // and secret recovers the fields sent, for example the float 150.00f as the string 150.0.
        JSONObject order = new JSONObject(new Crypto().decrypt(ShadowLog.getLogsForTag("enc_data").get(0).msg, KEY, SECRET));
        assertEquals("INV-1001", order.getString("order_no"));
        assertEquals("SC0001", order.getString("mer_uid"));
        assertEquals("150.0", order.getString("pay_amount"));
    }

    @Test
    public void walletReportsThroughResultService() throws Exception {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "my.gov.sarawak.paybills";
        // Registering a package under the wallet's name makes the library start the wallet instead
        // of failing at once.
        shadowOf(app.getPackageManager()).installPackage(wallet);
        // A real Activity is passed as the context so the intent it starts can be read from its
        // shadow.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        placeOrder(screen, KEY);
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals("my.gov.sarawak.paybills.login.InitActivity", opened[0].getAction());
        assertEquals("INV-1001", new JSONObject(new Crypto().decrypt(opened[0].getStringExtra("orderInfo"), KEY, SECRET)).getString("order_no"));
        assertEquals(app.getPackageName(), opened[0].getStringExtra("pkgName"));
        // No result yet: the listener fires only after the wallet reports back.
        assertTrue(results.isEmpty());

        // Binds the result service directly and calls payResult through its AIDL stub, the way the
        // wallet would; code 0 with a flag still ends as payment_failed, and the flag is echoed in
        // the log.
        IBinder binder = Robolectric.buildService(SarawakPayResultService.class).create().get().onBind(new Intent());
        SarawerPayAidl.Stub.asInterface(binder).payResult(0, "wallet-flag");
        waitFor(() -> !results.isEmpty());
        assertEquals("payment_failed", results.get(0).getString("msg"));
        assertTrue(logged("payResult: wallet-flag"));
    }

    @Test
    public void wrongApiKeyIsRefusedBeforeTheWallet() throws Exception {
        List<String> replies = new ArrayList<>();
        CallAPI call = new CallAPI();
        call.setListener(replies::add);
        // The auth value is SECRET encrypted under KEY and SECRET; sent with an API key the
        // gateway doesn't know, it comes back with code unauthorized.
        call.execute(GATEWAY, "{\"component\":\"order\",\"action\":\"add\",\"param\":{}}", new Crypto().encrypt(SECRET, KEY, SECRET), "NOSUCHKEY");
        waitFor(() -> !replies.isEmpty());
        assertEquals("unauthorized", new JSONObject(replies.get(0)).getString("code"));

        placeOrder(app, "NOSUCHKEY");
        waitFor(() -> !ShadowLog.getLogsForTag("Response").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Response").get(0).msg.contains("unauthorized"));
        // No enc_data entry means the order was never encrypted for the wallet, and the listener
        // received nothing.
        assertTrue(ShadowLog.getLogsForTag("enc_data").isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void cryptoIsTheGatewaysAesScheme() throws Exception {
        Crypto crypto = new Crypto();
        String auth = crypto.encrypt(SECRET, KEY, SECRET);
        byte[] all = Base64.decode(auth, Base64.NO_WRAP);
        // 16 bytes of IV plus one cipher block, because the 15-character secret pads to 16 bytes
        // under PKCS5.
        assertEquals(16 + 16, all.length);
        assertEquals(SECRET, aes(all, "SPAYTESTKEY01s3c"));
        // Encrypting the same text twice gives different output, so the IV changes on each call,
        // yet decrypt still recovers the text.
        assertNotEquals(auth, crypto.encrypt(SECRET, KEY, SECRET));
        assertEquals(SECRET, crypto.decrypt(auth, KEY, SECRET));

        // With a short key and secret, ab plus cd is padded with '0' characters to 16 bytes,
        // giving abcd000000000000. A 16-byte plaintext gets a whole extra padding block, so the
        // output is 16 + 32 bytes.
        byte[] block = Base64.decode(crypto.encrypt("0123456789abcdef", "ab", "cd"), Base64.NO_WRAP);
        assertEquals(16 + 32, block.length);
        assertEquals("0123456789abcdef", aes(block, "abcd000000000000"));
        // An empty plaintext gives null rather than a ciphertext.
        assertNull(crypto.encrypt("", KEY, SECRET));
    }

    private static String aes(byte[] ivAndText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the first 16 bytes of the buffer and the ciphertext is the rest; a key that is
        // not 16, 24 or 32 UTF-8 bytes makes init throw.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(ivAndText, 0, 16));
        return new String(cipher.doFinal(ivAndText, 16, ivAndText.length - 16), "UTF-8");
    }
}
