/*
 * Gson target for the data object of the payout-history answer.
 */
package ua.com.brivemex.earnmoney.pojo;

import java.util.List;

public class PayoutList {

    private List<Payout> payouts;

    public List<Payout> getPayouts() {
        return payouts;
    }
}
