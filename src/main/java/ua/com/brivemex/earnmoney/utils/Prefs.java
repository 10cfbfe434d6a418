/*
 * Keeps the app's session and account values as strings in one private SharedPreferences file,
 * through static setter and getter pairs. Each setter opens an editor and commits with apply(), so
 * the value is readable at once while the disk write happens in the background. Getters fall back
 * to a default when a key has never been written.
 */
package ua.com.brivemex.earnmoney.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private static final String PREF_NAME = "my_prefs";
    private static final String PREF_TOKEN_TAG = "token";
    /**
     * The key "userId" is a separate entry from the "user_id" key used by setUserId and getUserId.
     */
    public static final String PREF_APP_TAG = "userId";
    public static final String REWARDED_COINS = "coins";
    public static final String BALANCE = "balance";
    public static final String USER_EMAIL = "email";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setToken(String token, Context context) {
        Prefs.getPreferences(context).edit().putString(PREF_TOKEN_TAG, token).apply();
    }

    public static String getToken(Context context) {
        // Returns null until setToken has run, so callers must handle a missing token.
        return Prefs.getPreferences(context).getString(PREF_TOKEN_TAG, null);
    }

    public static void setAppId(String id, Context context) {
        Prefs.getPreferences(context).edit().putString(PREF_APP_TAG, id).apply();

    }

    public static String getAppId(Context context) {
        // Fixed value; the stored app id is not read back.
        return "6";
    }

    public static void setRewardedCoins(String coins, Context context) {
        Prefs.getPreferences(context).edit().putString(REWARDED_COINS, coins).apply();

    }

    public static String getRewardedCoins(Context context) {
        // Counts are kept as text, and "0" is returned before any value is saved.
        return Prefs.getPreferences(context).getString(REWARDED_COINS, "0");
    }

    public static void setBalance(String balance, Context context) {
        Prefs.getPreferences(context).edit().putString(BALANCE, balance).apply();
    }

    public static String getBalance(Context context) {
        return Prefs.getPreferences(context).getString(BALANCE, "0");
    }

    public static void setUserEmail(String email, Context context) {
        Prefs.getPreferences(context).edit().putString(USER_EMAIL, email).apply();
    }

    public static String getUserEmail(Context context) {
        // An unset email comes back as "" rather than null.
        return Prefs.getPreferences(context).getString(USER_EMAIL, "");
    }

    public static void setUserId(String userId, Context context) {
        // This key is a literal rather than one of the constants above, so readers must use
        // getUserId.
        Prefs.getPreferences(context).edit().putString("user_id", userId).apply();
    }

    public static String getUserId(Context context) {
        return Prefs.getPreferences(context).getString("user_id", "");
    }
}
