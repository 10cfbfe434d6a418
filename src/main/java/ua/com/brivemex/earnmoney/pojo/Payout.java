package ua.com.brivemex.earnmoney.pojo;

/**
 * One payout request. Status "0" is in progress, "1" complete, anything else denied.
 */
public class Payout {

    public String service;
    public String coins;
    public String status;
}
