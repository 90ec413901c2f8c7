package stubs.carrier;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a mobile carrier's one-tap sign-in service (not served from any registry here).
 * It reads this phone's line number from the SIM (TelephonyManager) and hands out a one-time token
 * for it; the backend replacement redeems the token for the number, as the real backend asks the
 * carrier. No line number (or no permission to read it) is a failure.
 */
public final class OneTapAuth {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public interface Callback {
        void onSuccess(String token);

        void onFailure(String message);
    }

    private OneTapAuth() {
    }

    public static void getToken(Context context, Callback callback) {
        String number;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            number = null;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(number)) {
            main.post(() -> callback.onFailure("no SIM line number"));
            return;
        }
        String digits = number.replaceAll("\\D", "");
        String local = digits.length() > 11 ? digits.substring(digits.length() - 11) : digits;
        String token = UUID.randomUUID().toString();
        tokens.put(token, local);
        main.post(() -> callback.onSuccess(token));
    }

    /**
     * The line number a token was handed out for, once; null for an unknown or used token.
     */
    public static String redeem(String token) {
        return token == null ? null : tokens.remove(token);
    }
}
