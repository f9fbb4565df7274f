/*
 * Answers three calls from the web layer: one reports which providers work, one rejects the Apple
 * sign-in, and one runs a Google sign-in. The Google call checks the client ID first, builds a
 * Credential Manager request with one Sign in with Google option, and starts it asynchronously.
 * The result arrives in a callback on the main thread, where the returned credential is checked
 * and unpacked. Every path ends in exactly one resolve or reject, with the error code "canceled"
 * or "failed".
 */
package dev.lorrodex.Maplebrook;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Android's half of the SignIn plugin. The user signs in with their Google
 * account through the built-in Credential Manager, and only the ID token
 * comes back. Sign in with Apple has no Android flavor at all, so that call
 * answers with a failure instead of pretending.
 */
@CapacitorPlugin(name = "SignIn")
public class SignInPlugin extends Plugin {

    /** Tells the web layer which sign-in buttons are real. */
    @PluginMethod
    public void available(PluginCall call) {
        // The keys "apple" and "google" are what the web side reads to decide which buttons to
        // show.
        JSObject out = new JSObject();
        out.put("apple", false); // no Apple sign-in on Android
        out.put("google", true);
        call.resolve(out);
    }

    /**
     * Sign in with Apple. Android has no native equivalent, so this always
     * answers with a failure.
     */
    @PluginMethod
    public void apple(PluginCall call) {
        // The error code "failed" matches the one the Google path uses for real errors, so the web
        // side handles both the same way.
        call.reject("Sign in with Apple isn't available on Android yet", "failed");
    }

    /**
     * Sign in with Google: present the account picker, unwrap the ID token
     * from the credential that comes back, and hand the token to the caller.
     */
    @PluginMethod
    public void google(PluginCall call) {
        // A missing key yields the empty default, which fails the suffix check below, so the call
        // rejects before any account picker appears.
        String webClientId = call.getString("serverClientId", "");
        if (webClientId == null || !webClientId.endsWith(".apps.googleusercontent.com")) {
            call.reject("This app has no Google sign-in set up", "failed");
            return;
        }

        // The option is built from the web client ID checked above.
        GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption
            .Builder(webClientId)
            .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(googleOption)
            .build();

        CredentialManager manager = CredentialManager.create(getContext());
        // The activity hosts the picker UI, and the main-thread executor means both callbacks run
        // on the main thread.
        manager.getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    Credential credential = result.getCredential();
                    // Only a custom credential of the Google ID token type is accepted; any other
                    // credential kind falls to the reject branch.
                    if (
                        credential instanceof CustomCredential &&
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())
                    ) {
                        try {
                            // createFrom parses the credential's data bundle, and any exception it
                            // throws is caught below and turned into a "failed" rejection.
                            GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(
                                credential.getData()
                            );
                            JSObject out = new JSObject();
                            out.put("idToken", googleCredential.getIdToken());
                            call.resolve(out);
                        } catch (Exception e) {
                            call.reject("Google's answer didn't make sense: " + e.getMessage(), "failed");
                        }
                    } else {
                        call.reject("Google gave an unexpected kind of sign-in", "failed");
                    }
                }

                @Override
                public void onError(GetCredentialException e) {
                    // Backing out of the picker is the user's choice, not a fault
                    if (e instanceof GetCredentialCancellationException) {
                        call.reject("canceled", "canceled");
                    } else {
                        // The exception's type string stands in when it has no message, so the
                        // rejection always carries some text.
                        call.reject(e.getMessage() != null ? e.getMessage() : e.getType(), "failed");
                    }
                }
            }
        );
    }
}
