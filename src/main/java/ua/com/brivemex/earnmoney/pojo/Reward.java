package ua.com.brivemex.earnmoney.pojo;

/**
 * The server's answer to an accepted reward; the app reads nothing from it but its success.
 */
public class Reward {
}
