package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Facebook, Google, Twitter and Line sign-in services. A sign-in answers like the
 * provider's sign-in activity: on the main thread, RESULT_OK with the provider's stable user id
 * (ID) and the session's token and secret (TOKEN, SECRET), or RESULT_CANCELED when refused. The
 * token stays while the session is open; logout ends it, so the next sign-in gets a fresh one.
 */
public final class SignIn {
    public static final String ID = "id";
    public static final String TOKEN = "token";
    public static final String SECRET = "secret";

    /** What the sign-in activity hands back, as Activity.onActivityResult. */
    public interface Result {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Intent> OPEN = new HashMap<>();
    private static final Set<String> REFUSED = new HashSet<>();
    private static final Map<String, String> ISSUED = new HashMap<>(); // token -> user id

    private SignIn() {
    }

    /** The user id the provider gives this device's user. */
    public static String userId(String provider) {
        return provider + "-10001";
    }

    /** Signs in to provider; the answer comes to result later, on the main thread. */
    public static void signIn(String provider, int requestCode, Result result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent data = session(provider);
            result.onActivityResult(requestCode, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        });
    }

    private static synchronized Intent session(String provider) {
        if (REFUSED.contains(provider)) {
            return null;
        }
        return new Intent(OPEN.computeIfAbsent(provider, p -> {
            String token = userId(p) + "-" + fresh();
            ISSUED.put(token, userId(p));
            return new Intent().putExtra(ID, userId(p)).putExtra(TOKEN, token).putExtra(SECRET, fresh());
        }));
    }

    /** The user a token was issued to, as the provider tells a server that checks it; null if none. */
    public static synchronized String userOfToken(String token) {
        return ISSUED.get(token);
    }

    private static String fresh() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    /** Ends the provider's session. */
    public static synchronized void logout(String provider) {
        OPEN.remove(provider);
    }

    /** A test's call: the provider refuses (or accepts again) every sign-in. */
    public static synchronized void refuse(String provider, boolean refused) {
        if (refused) {
            REFUSED.add(provider);
        } else {
            REFUSED.remove(provider);
        }
    }
}
