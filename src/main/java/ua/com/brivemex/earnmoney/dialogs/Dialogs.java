/*
 * Builds and shows the app's modal dialogs on one Activity: a reward notice, a "more" notice, a
 * payout request form, a support message form, a daily bonus prompt, instructions and a payout
 * history table. Each public method creates a new untitled Dialog, wires its buttons and shows it.
 * Form input goes back through PositiveButtonListener, and the bonus choice goes back through
 * DaybonusButtonListener. payoutList opens a dialog with a spinner and starts an asynchronous
 * Retrofit request, and the callbacks then fill a table or show a text. The fields progressBar,
 * tvNoPayouts and tableLayout link payoutList to those callbacks, so payoutList must assign them
 * before the request starts, and a later call replaces them.
 */
package ua.com.brivemex.earnmoney.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import ua.com.brivemex.earnmoney.R;
import ua.com.brivemex.earnmoney.pojo.DataResponse;
import ua.com.brivemex.earnmoney.pojo.Payout;
import ua.com.brivemex.earnmoney.pojo.PayoutList;
import ua.com.brivemex.earnmoney.remote.RetrofitClient;
import ua.com.brivemex.earnmoney.utils.Prefs;

public class Dialogs {

    /**
     * Replaced by the server's list when a payout response succeeds.
     */
    private List<Payout> payoutList;
    private TextView tvNoPayouts;
    private ProgressBar progressBar;
    private TableLayout tableLayout;
    private String message;
    private Activity activity;

    public Dialogs(Activity activity) {
        this.activity = activity;
    }

    /**
     * Used by both forms: payform calls only onPayPositiveClick and supportForm calls only
     * onSupportPositiveClick, but an implementer must still provide both.
     */
    public interface PositiveButtonListener {
        void onPayPositiveClick(String email, String service, String accountNumber, int coins);

        void onSupportPositiveClick(String message);
    }

    public interface DaybonusButtonListener {
        void onMoreClick();
    }

    public void rewarded(String coins) {
        // Builds the text from two string resources around the given value, e.g. coins "50" gives
        // "<you_received> 50 <coins>".
        message = str(R.string.you_received) + " " + coins + " " + str(R.string.coins);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ok);
        // A transparent window background means only the layout's own background is drawn, not the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMessage = dialog.findViewById(R.id.dialog_message);
        tvMessage.setText(message);

        Button buttonOk = dialog.findViewById(R.id.btn_dialog_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
        );

        dialog.show();
    }

    public void more() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_more);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button buttonOk = dialog.findViewById(R.id.btn_dialog_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
        );

        dialog.show();
    }

    /**
     * pay_title picks the logo and is also passed back as the service name. equal is shown as
     * given, and the account field starts empty.
     */
    public void payform(final String pay_title,
                        final int coins,
                        String equal,
                        final PositiveButtonListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pay_form);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnSend = dialog.findViewById(R.id.btn_dialog_send);
        ImageView imageView = dialog.findViewById(R.id.pay_logo);

        // These are substring checks that run one after another, so "PayPal USD" picks the PayPal
        // logo, a title with several names ends with the last match, and a title with none keeps
        // the layout's default image.
        if (pay_title.contains("PayPal"))
            imageView.setImageResource(R.drawable.paypal);
        if (pay_title.contains("QIWI"))
            imageView.setImageResource(R.drawable.qiwi);
        if (pay_title.contains("Webmoney"))
            imageView.setImageResource(R.drawable.webmoney);

        TextView tv_coins = dialog.findViewById(R.id.tv_coins);
        tv_coins.setText(coins + " " + str(R.string.coins));

        TextView tv_equal = dialog.findViewById(R.id.tv_equal);
        tv_equal.setText(equal);

        final EditText etEmail = dialog.findViewById(R.id.et_email);
        // Prefills the email saved in Prefs, which the user may edit before sending.
        etEmail.setText(Prefs.getUserEmail(activity));

        final EditText etPurse = dialog.findViewById(R.id.et_account_number);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = etEmail.getText().toString();
                String accNumber = etPurse.getText().toString();

                // Both fields only need a length above zero, so spaces alone pass. The dialog
                // closes before the listener runs, and an empty field shows a toast and keeps the
                // form open.
                if (email.length() > 0 && accNumber.length() > 0) {
                    dialog.dismiss();
                    listener.onPayPositiveClick(email, pay_title, accNumber, coins);
                } else {
                    Toast.makeText(activity, str(R.string.field_is_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    public void supportForm(final PositiveButtonListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message_form);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnSend = dialog.findViewById(R.id.btn_dialog_send);
        final EditText editText = dialog.findViewById(R.id.et_message);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = editText.getText().toString();

                // An empty message shows a toast and keeps the dialog open; any other text closes
                // it and goes to the listener.
                if (message.length() > 0) {
                    dialog.dismiss();
                    listener.onSupportPositiveClick(message);
                } else {
                    Toast.makeText(activity, str(R.string.empty_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Sets up a loading state before the request: the spinner is visible, and the empty-state text
     * and the table are hidden until a callback changes them.
     */
    public void payoutList() {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payout_list_modal);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button closeButton = dialog.findViewById(R.id.btn_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // These views go into fields rather than locals because the asynchronous callbacks in
        // getPayouts and createTable read them later.
        progressBar = dialog.findViewById(R.id.pb_payout_table);
        progressBar.setVisibility(View.VISIBLE);

        tvNoPayouts = dialog.findViewById(R.id.tv_no_payouts);
        tvNoPayouts.setVisibility(View.GONE);

        tableLayout = dialog.findViewById(R.id.table_layout);
        tableLayout.setVisibility(View.GONE);

        // The request is only enqueued here, so the dialog appears at once with the spinner and
        // the callback updates it when the response arrives.
        getPayouts(tableLayout);
        dialog.show();
    }

    /**
     * hasOtherTasks controls only whether the More button is enabled.
     */
    public void daybonus(boolean hasOtherTasks, final DaybonusButtonListener listener) {
        message = "+20";

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_daily_bonus);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button buttonNo = dialog.findViewById(R.id.btn_dialog_no);
        buttonNo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
        );

        Button btnMore = dialog.findViewById(R.id.btn_dialog_more);
        // When hasOtherTasks is false, More stays visible but disabled, and only the No button
        // closes the dialog.
        btnMore.setEnabled(hasOtherTasks);
        btnMore.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           // More closes the dialog first and then hands control
                                           // to the listener.
                                           dialog.dismiss();
                                           listener.onMoreClick();
                                       }
                                   }
        );

        dialog.show();
    }

    /**
     * Sends the token and app id stored in Prefs. A successful response with payouts builds the
     * table, and a successful but empty list shows the no-payouts text. A non-success HTTP code is
     * wrapped in HttpException and sent to onFailure, so refused requests and network errors
     * follow one path.
     */
    private void getPayouts(final TableLayout tableLayout) {

        payoutList = new ArrayList<>();

        Call<DataResponse<PayoutList>> call = RetrofitClient.getApi(1).getPayouts(Prefs.getToken(activity), Prefs.getAppId(activity));

        call.enqueue(new Callback<DataResponse<PayoutList>>() {

            @Override
            public void onResponse(Call<DataResponse<PayoutList>> call, Response<DataResponse<PayoutList>> response) {

                if (response.isSuccessful()) {

                    payoutList = response.body().getData().getPayouts();

                    if (payoutList.size() > 0) {
                        createTable(payoutList, tableLayout);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        tvNoPayouts.setVisibility(View.VISIBLE);
                    }
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<DataResponse<PayoutList>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // On a network failure or a refused request the same empty-state view is reused to
                // show the error message.
                tvNoPayouts.setText(str(R.string.message_reward_error));
                tvNoPayouts.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds a header row with the three column labels, then one row per payout in list order. Each
     * row's status code picks its text and colour: "0" shows in-progress in the accent colour, "1"
     * shows complete in the primary colour, and any other value shows denied in red.
     */
    private void createTable(List<Payout> list, TableLayout tableLayout) {

        LayoutInflater inflater = (LayoutInflater) activity
                .getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The same row layout serves as the header, with resource labels in place of payout
        // values.
        TableRow tableRowHeader = (TableRow) inflater.inflate(R.layout.payout_table_item, null);
        ((TextView) tableRowHeader.findViewById(R.id.tv_col1)).setText(str(R.string.service));
        ((TextView) tableRowHeader.findViewById(R.id.tv_col2)).setText(str(R.string.coins));
        ((TextView) tableRowHeader.findViewById(R.id.tv_col3)).setText(str(R.string.status));
        tableLayout.addView(tableRowHeader);

        // indexPayout is both the list index and, after the increment, the row's table position.
        int indexPayout = 0;

        while (list.size() > indexPayout) {

            TableRow tableRowPayout = (TableRow) inflater.inflate(R.layout.payout_table_item, null);

            ((TextView) tableRowPayout.findViewById(R.id.tv_col1)).setText(list.get(indexPayout).service);
            ((TextView) tableRowPayout.findViewById(R.id.tv_col2)).setText(list.get(indexPayout).coins);

            TextView tv_status = tableRowPayout.findViewById(R.id.tv_col3);
            if (list.get(indexPayout).status.equals("0")) {
                tv_status.setTextColor(color(R.color.colorAccent));
                tv_status.setText(str(R.string.in_progress));
            } else if (list.get(indexPayout).status.equals("1")) {
                tv_status.setTextColor(color(R.color.colorPrimary));
                tv_status.setText(str(R.string.complete));
            } else {
                tv_status.setTextColor(color(R.color.colorRed));
                tv_status.setText(str(R.string.denied));
            }

            // The counter goes up before addView, so for two payouts the header stays at position
            // 0 and the payouts go to positions 1 and 2 in list order.
            indexPayout++;
            // Row 0 is the header, so payout rows start at index 1
            tableLayout.addView(tableRowPayout, indexPayout);
        }

        // The spinner stays visible until every row is added, and only then is the table shown.
        progressBar.setVisibility(View.GONE);
        tableLayout.invalidate();
        tableLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other dialogs, this one keeps the default window background.
     */
    public void instructionDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_instruction);

        Button closeButton = dialog.findViewById(R.id.dialogInstructionButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Resolves a string resource through the Activity's resources, so the text follows the
     * Activity's locale.
     */
    private String str(int resId) {
        return activity.getResources().getString(resId);
    }

    /**
     * Resolves a colour resource to its colour value for the status text.
     */
    private int color(int resId) {
        return activity.getResources().getColor(resId);
    }
}
