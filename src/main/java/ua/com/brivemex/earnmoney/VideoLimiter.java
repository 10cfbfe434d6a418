package ua.com.brivemex.earnmoney;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Counts the videos watched today on each network against DAILY_LIMIT. Counts are kept with their
 * day in the preferences file "video_limiter", so they last across starts and begin again at zero
 * on a new day.
 */
public class VideoLimiter {

    public static final int DAILY_LIMIT = 5;
    private static final String ADCOLONY = "adcolony";
    private static final String CHARTBOOST = "chartboost";
    private static final String VUNGLE = "vungle";
    private final SharedPreferences preferences;

    public VideoLimiter(Context context) {
        preferences = context.getSharedPreferences("video_limiter", Context.MODE_PRIVATE);
    }

    public boolean isAdColonyAvailable() {
        return count(ADCOLONY) < DAILY_LIMIT;
    }

    public void increaseAdColonyCount() {
        increase(ADCOLONY);
    }

    public boolean isChartboostAvailable() {
        return count(CHARTBOOST) < DAILY_LIMIT;
    }

    public void increaseChartboostCount() {
        increase(CHARTBOOST);
    }

    public boolean isVungleAvailable() {
        return count(VUNGLE) < DAILY_LIMIT;
    }

    public void increaseVungleCount() {
        increase(VUNGLE);
    }

    private int count(String network) {
        boolean today = today().equals(preferences.getString(network + "_day", null));
        return today ? preferences.getInt(network, 0) : 0;
    }

    private void increase(String network) {
        preferences.edit().putString(network + "_day", today()).putInt(network, count(network) + 1).apply();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
