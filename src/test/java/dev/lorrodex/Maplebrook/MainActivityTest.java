/*
 * Robolectric tests that start MainActivity, with its Capacitor bridge, and call the SignIn plugin
 * the way the web layer would. The call helper posts a JSON message to the WebView's androidBridge
 * interface, idles every looper until the plugin has answered, and parses the answer out of the
 * last JavaScript the bridge evaluated. Google sign-in runs through CredentialManager to
 * stubs.GoogleSignInService. start() resets that service's static failure and request counter, and
 * a test may set a failure before a call.
 */
package dev.lorrodex.Maplebrook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

import stubs.GoogleSignInService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CLIENT_ID = "1234-abcd.apps.googleusercontent.com";

    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private int callbacks;

    @Before
    public void start() {
        // The WebView package is registered before setup() because setup() creates the activity,
        // and with it the bridge and its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The host's framework credential service never answers: CredentialManager then uses the
        // provider that the manifest names, the stand-in for Google's sign-in service.
        ShadowServiceManager.setServiceAvailability("credential", false);
        // These fields are static and outlive a test, so they are cleared before each one;
        // googleWithoutAClientIdRejectsBeforeAnyPicker relies on the counter starting at zero.
        GoogleSignInService.failure = null;
        GoogleSignInService.requests.set(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    @After
    public void stop() {
        // Taking the activity through pause, stop and destroy keeps one test's activity from
        // running on into the next.
        controller.pause().stop().destroy();
    }

    /** Calls a SignIn method as the web layer does and returns the answer it gets. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        // A fresh id per call lets the assertion below tie the evaluated answer to this call and
        // not to an earlier one.
        String callbackId = String.valueOf(++callbacks);
        MessageHandler handler =
            (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "SignIn")
            .put("methodName", method)
            .put("options", options)
            .put("type", "message")
            .toString());
        // One idle pass can post work onto another looper, such as a result handed back to the
        // main thread, so all loopers are idled five times over before the answer is read.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // The bridge returns a result by evaluating JavaScript that embeds the answer object;
        // everything from the first { to the last } is cut out and parsed, so the script text
        // around the object is ignored.
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        JSONObject answer = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer;
    }

    @Test
    public void startsTheBridgeWithSignInAndTheStartPageEdgeToEdge() throws Exception {
        MainActivity activity = controller.get();
        assertNotNull(bridge.getPlugin("SignIn"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("'available'"));
        }
        // A transparent status bar and a decor view that does not fit system windows let the page
        // draw under the system bars, edge to edge.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertFalse(activity.getWindow().getDecorView().getFitsSystemWindows());
    }

    @Test
    public void availableAnswersGoogleOnly() throws Exception {
        JSONObject answer = call("available", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("apple"));
        assertTrue(answer.getJSONObject("data").getBoolean("google"));
    }

    @Test
    public void appleRejectsFailed() throws Exception {
        // Apple sign-in is reported unavailable here, as the previous test shows, and calling it
        // rejects with the code failed rather than canceled.
        JSONObject answer = call("apple", new JSONObject());
        assertFalse(answer.getBoolean("success"));
        assertEquals("failed", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void googleResolvesAnIdTokenForTheClientId() throws Exception {
        JSONObject answer = call("google", new JSONObject().put("serverClientId", CLIENT_ID));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        String token = answer.getJSONObject("data").getString("idToken");
        // The ID token is a JWT: its second dot-separated part is the base64url payload, decoded
        // here to check that its audience is the requested client id and its email the service's
        // account.
        JSONObject claims = new JSONObject(
            new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(CLIENT_ID, claims.getString("aud"));
        assertEquals(GoogleSignInService.ACCOUNT, claims.getString("email"));
    }

    @Test
    public void googleWithoutAClientIdRejectsBeforeAnyPicker() throws Exception {
        // An empty serverClientId and a missing one both reject, and the counter staying at zero
        // shows neither call reached the credential provider.
        JSONObject answer = call("google", new JSONObject().put("serverClientId", ""));
        assertEquals("failed", answer.getJSONObject("error").getString("code"));
        answer = call("google", new JSONObject());
        assertEquals("failed", answer.getJSONObject("error").getString("code"));
        assertEquals(0, GoogleSignInService.requests.get());
    }

    @Test
    public void googleBackedOutRejectsCanceled() throws Exception {
        // A cancellation from the provider maps to the code canceled, which a caller can tell
        // apart from failed.
        GoogleSignInService.failure = new GetCredentialCancellationException("backed out");
        JSONObject answer = call("google", new JSONObject().put("serverClientId", CLIENT_ID));
        assertEquals("canceled", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void googleWithNoAccountRejectsFailedWithTheMessageOrType() throws Exception {
        GoogleSignInService.failure = new NoCredentialException("No Google account on this phone");
        JSONObject answer = call("google", new JSONObject().put("serverClientId", CLIENT_ID));
        JSONObject error = answer.getJSONObject("error");
        assertEquals("failed", error.getString("code"));
        assertEquals("No Google account on this phone", error.getString("message"));

        // Without a message, the error's type is the text.
        GoogleSignInService.failure = new NoCredentialException();
        error = call("google", new JSONObject().put("serverClientId", CLIENT_ID)).getJSONObject("error");
        // With no message on the exception, the rejection's message falls back to the exception's
        // type string.
        assertEquals(GoogleSignInService.failure.getType(), error.getString("message"));
    }
}
