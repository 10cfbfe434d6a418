package ua.com.brivemex.earnmoney.utils;

/**
 * The task that runs now: when it started and ended, its reward and the hash that signs it.
 * Dates are "yyyy-MM-ddTHH:mm:ss".
 */
public class Keys {

    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static String DATE_START;
    public static String DATE_END;
    public static String REWARD;
    public static String HASH;
}
