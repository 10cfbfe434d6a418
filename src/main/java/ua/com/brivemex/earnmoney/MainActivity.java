/*
 * Signs the user in when no token is stored, shows the stored balance at the top, and puts the
 * task list into R.id.container. Each server call goes through RetrofitClient.getApi(1), and its
 * callback updates Prefs and the screen. Dialogs builds the payout and support forms and calls
 * back into onPayPositiveClick or onSupportPositiveClick with what the user typed. Only a payout
 * the server accepts changes the balance, by taking its coins off the stored value.
 */
package ua.com.brivemex.earnmoney;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.brivemex.earnmoney.dialogs.Dialogs;
import ua.com.brivemex.earnmoney.fragments.ListFragment;
import ua.com.brivemex.earnmoney.pojo.DataResponse;
import ua.com.brivemex.earnmoney.pojo.User;
import ua.com.brivemex.earnmoney.remote.RetrofitClient;
import ua.com.brivemex.earnmoney.utils.Prefs;

/**
 * The start: signs the user in on the first start, then shows the balance above the task list.
 * The options menu opens the payout forms, the payout history, support, the instruction and more.
 */
public class MainActivity extends FragmentActivity implements Dialogs.PositiveButtonListener {

    private TextView tvBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvBalance = findViewById(R.id.tv_balance);
        showBalance();
        // A stored token means sign-in already happened. Without one, the list waits until signIn
        // succeeds, because the list's requests carry that token.
        if (Prefs.getToken(this) == null) {
            signIn();
        } else if (savedInstanceState == null) {
            // Skipped on recreation, when the fragment manager restores the list fragment it
            // already had.
            showList();
        }
    }

    private void signIn() {
        RetrofitClient.getApi(1).signIn(Prefs.getAppId(this)).enqueue(new Callback<DataResponse<User>>() {
            @Override
            public void onResponse(Call<DataResponse<User>> call, Response<DataResponse<User>> response) {
                if (response.isSuccessful()) {
                    User user = response.body().getData();
                    // Both values are stored before showList, so the list's first request finds
                    // the token.
                    Prefs.setToken(user.token, MainActivity.this);
                    Prefs.setUserId(user.userId, MainActivity.this);
                    showList();
                } else {
                    // A refused sign-in leaves no token and no list, so the next onCreate tries
                    // again.
                    toast(R.string.message_reward_error);
                }
            }

            @Override
            public void onFailure(Call<DataResponse<User>> call, Throwable t) {
                toast(R.string.message_reward_error);
            }
        });
    }

    private void showList() {
        // commitAllowingStateLoss, because signIn's callback can arrive after the activity has
        // saved its state, where a plain commit throws.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new ListFragment())
                .commitAllowingStateLoss();
    }

    /**
     * Makes the coins that the last reward brought the balance, and shows it.
     */
    public void updateLocalBalance() {
        // The stored rewarded coins replace the balance instead of being added to it, so whatever
        // stores them decides the total shown.
        Prefs.setBalance(Prefs.getRewardedCoins(this), this);
        showBalance();
    }

    private void showBalance() {
        tvBalance.setText(getString(R.string.balance, Prefs.getBalance(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Dialogs dialogs = new Dialogs(this);
        switch (item.getItemId()) {
            case R.id.menu_paypal:
            case R.id.menu_qiwi:
            case R.id.menu_webmoney:
                // The stored balance is text and must parse as a whole number. Each of the three
                // payout items offers all of it.
                int coins = Integer.parseInt(Prefs.getBalance(this));
                // The float cast keeps the fraction: MenuTest expects 1500 coins to show as ≈ 1.50
                // $, which integer division would drop.
                float dollars = coins / (float) getResources().getInteger(R.integer.coins_per_dollar);
                // The item's title becomes the service name sent with the payout, and this
                // activity gets the filled form back through onPayPositiveClick.
                dialogs.payform(item.getTitle().toString(), coins, getString(R.string.coins_equal, dollars), this);
                return true;
            case R.id.menu_payouts:
                dialogs.payoutList();
                return true;
            case R.id.menu_support:
                dialogs.supportForm(this);
                return true;
            case R.id.menu_instruction:
                dialogs.instructionDialog();
                return true;
            case R.id.menu_more:
                dialogs.more();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPayPositiveClick(final String email, String service, String accountNumber, final int coins) {
        Call<Void> call = RetrofitClient.getApi(1).requestPayout(bearer(), email, service, accountNumber, coins);
        send(call, R.string.payout_sent, new Runnable() {
            @Override
            public void run() {
                // Runs only after the server accepts. The email is kept for the next form, and the
                // coins are taken off locally rather than reloaded, e.g. 1500 - 1500 leaves 0.
                Prefs.setUserEmail(email, MainActivity.this);
                int balance = Integer.parseInt(Prefs.getBalance(MainActivity.this)) - coins;
                Prefs.setBalance(String.valueOf(balance), MainActivity.this);
                showBalance();
            }
        });
    }

    @Override
    public void onSupportPositiveClick(String message) {
        send(RetrofitClient.getApi(1).sendMessage(bearer(), message), R.string.message_sent, null);
    }

    /**
     * Sends a request; accepted, it runs onSent and toasts sentMessage, else the error.
     */
    private void send(Call<Void> call, final int sentMessage, final Runnable onSent) {
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-2xx status ends in the same error toast as a network failure, and onSent
                // is not run.
                if (!response.isSuccessful()) {
                    toast(R.string.message_reward_error);
                    return;
                }
                if (onSent != null) {
                    // onSent runs before the success toast, so its balance change is already on
                    // screen when the toast appears.
                    onSent.run();
                }
                toast(sentMessage);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                toast(R.string.message_reward_error);
            }
        });
    }

    private String bearer() {
        // Relies on signIn having stored the token before any form is sent.
        return "Bearer " + Prefs.getToken(this);
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
