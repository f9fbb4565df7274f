/*
 * Stand-in for Google's sign-in service, the credential provider that answers Sign in with Google
 * on a phone; a sign-in service is not rebuilt here. It acts as a phone with one Google account:
 * a GetSignInWithGoogleOption is answered with a GoogleIdTokenCredential whose unsigned ID token
 * it makes from the request (its audience is the option's serverClientId). A test may set
 * failure, for a person who backs out of the picker or a phone with no account. CredentialManager
 * finds it through the <service> that stubs/AndroidManifest.xml adds to the manifest that
 * Robolectric loads, once the host's framework credential service is turned off.
 */
package stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInService implements CredentialProvider {

    /** The one account on the phone. */
    public static final String ACCOUNT = "person@example.com";
    /** When set, every request fails with it. */
    public static volatile GetCredentialException failure;
    /** How many requests reached the service. */
    public static final AtomicInteger requests = new AtomicInteger();

    public GoogleSignInService(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(
        Context context,
        GetCredentialRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback
    ) {
        requests.incrementAndGet();
        GetSignInWithGoogleOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetSignInWithGoogleOption) {
                option = (GetSignInWithGoogleOption) candidate;
            }
        }
        GetCredentialException error = failure;
        if (error == null && option == null) {
            error = new NoCredentialException("No Sign in with Google option in the request");
        }
        if (error != null) {
            GetCredentialException answer = error;
            executor.execute(() -> callback.onError(answer));
            return;
        }
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
            .setId(ACCOUNT)
            .setIdToken(idToken(option))
            .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    /** An unsigned JWT for the account, made out to the option's client ID. */
    private static String idToken(GetSignInWithGoogleOption option) {
        try {
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", option.getServerClientId())
                .put("sub", ACCOUNT)
                .put("email", ACCOUNT)
                .put("iat", System.currentTimeMillis() / 1000);
            if (option.getNonce() != null) {
                claims.put("nonce", option.getNonce());
            }
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onCreateCredential(
        Context context,
        CreateCredentialRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback
    ) {
        throw new UnsupportedOperationException("the stand-in only signs in");
    }

    @Override
    public void onClearCredential(
        ClearCredentialStateRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        CredentialManagerCallback<Void, ClearCredentialException> callback
    ) {
        throw new UnsupportedOperationException("the stand-in only signs in");
    }
}
