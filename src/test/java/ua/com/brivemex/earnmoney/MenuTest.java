/*
 * Exercises the options menu through the real window: the three payout forms, the payout history,
 * the support form and the two information dialogs. Each test sets the server's answer, opens a
 * menu item and works the dialog. It then checks the recorded request, the latest toast, the
 * dialog's views and the balance line. settle runs before any check that depends on a server
 * answer.
 */
package ua.com.brivemex.earnmoney;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.RecordedRequest;
import ua.com.brivemex.earnmoney.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {

    private void menu(int id) {
        // Goes through the options panel, so onOptionsItemSelected runs as for a real menu tap.
        // Idling then runs what the click posted.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog payForm(String email, String account) {
        Dialog form = dialog();
        ((EditText) form.findViewById(R.id.et_email)).setText(email);
        ((EditText) form.findViewById(R.id.et_account_number)).setText(account);
        // A refused send keeps the form open, so a later call fills the same dialog again.
        form.findViewById(R.id.btn_dialog_send).performClick();
        return form;
    }

    @Test
    public void payoutRequestIsSentAndTakenOffTheBalance() throws Exception {
        respond("POST payouts", "{}");
        // Set before start so onCreate shows 1500 on the balance line.
        Prefs.setBalance("1500", RuntimeEnvironment.getApplication());
        start();
        menu(R.id.menu_paypal);
        ImageView logo = dialog().findViewById(R.id.pay_logo);
        assertEquals(R.drawable.paypal, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("1500 монет", text(dialog(), R.id.tv_coins));
        // 1500 coins divided by the coins-per-dollar resource gives ≈ 1.50 $.
        assertEquals("≈ 1.50 $", text(dialog(), R.id.tv_equal));
        // An empty email keeps the form open and raises a toast.
        assertTrue(payForm("", "P1").isShowing());
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());

        payForm("user@mail.ua", "P1");
        RecordedRequest payout = request("POST payouts");
        assertEquals("Bearer t1", payout.getHeader("Authorization"));
        // The service field carries the menu item's title.
        assertEquals("user@mail.ua PayPal P1 1500", field(payout, "email") + " " + field(payout, "service")
                + " " + field(payout, "account_number") + " " + field(payout, "coins"));
        // The callback must run before the toast and balance are checked. 1500 - 1500 leaves 0.
        settle();
        assertEquals("Заявка на выплату отправлена", ShadowToast.getTextOfLatestToast());
        assertEquals("Баланс: 0 монет", balance());
        menu(R.id.menu_qiwi);
        // The email stored on success fills the next payout form, even for another service.
        assertEquals("user@mail.ua", text(dialog(), R.id.et_email));
    }

    @Test
    public void refusedPayoutKeepsTheBalance() {
        // A 400 is unsuccessful, so onSent never runs and the balance stays.
        respond("POST payouts", 400);
        Prefs.setBalance("1500", RuntimeEnvironment.getApplication());
        start();
        menu(R.id.menu_webmoney);
        payForm("user@mail.ua", "Z1");
        settle();
        assertEquals("Ошибка соединения с сервером. Попробуйте позже!", ShadowToast.getTextOfLatestToast());
        assertEquals("Баланс: 1500 монет", balance());
    }

    @Test
    public void payoutHistoryShowsARowPerRequestColouredByStatus() throws Exception {
        // Statuses "0", "1" and "2" must show as in progress, paid and refused.
        respond("GET payouts", "{\"data\":{\"payouts\":[{\"service\":\"PayPal\",\"coins\":\"100\",\"status\":\"0\"},"
                + "{\"service\":\"QIWI\",\"coins\":\"200\",\"status\":\"1\"},{\"service\":\"Webmoney\",\"coins\":\"300\",\"status\":\"2\"}]}}");
        start();
        menu(R.id.menu_payouts);
        RecordedRequest request = request("GET payouts");
        assertEquals("t1", request.getRequestUrl().queryParameter("token"));
        settle();
        TableLayout table = dialog().findViewById(R.id.table_layout);
        String[][] rows = {{"Сервис", "монет", "Статус"}, {"PayPal", "100", "В обработке"},
                {"QIWI", "200", "Выплачено"}, {"Webmoney", "300", "Отклонено"}};
        // Row 0 is the header. Its colour is not checked, hence the 0 entry.
        int[] colours = {0, R.color.colorAccent, R.color.colorPrimary, R.color.colorRed};
        assertEquals(rows.length, table.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = table.getChildAt(i);
            assertEquals(String.join(" ", rows[i]), text(row, R.id.tv_col1) + " " + text(row, R.id.tv_col2)
                    + " " + text(row, R.id.tv_col3));
            if (i > 0) {
                assertEquals(activity.getColor(colours[i]), ((TextView) row.findViewById(R.id.tv_col3)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void payoutHistoryWithoutPayoutsOrServerSaysSo() throws Exception {
        respond("GET payouts", "{\"data\":{\"payouts\":[]}}");
        start();
        menu(R.id.menu_payouts);
        settle();
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.tv_no_payouts).getVisibility());
        assertEquals("У вас пока нет выплат", text(dialog(), R.id.tv_no_payouts));

        // A 401 goes down the response path and a shut-down server down the failure path. Each
        // must put the error text where the empty-list message goes.
        respond("GET payouts", 401);
        menu(R.id.menu_payouts);
        settle();
        assertEquals(View.GONE, dialog().findViewById(R.id.pb_payout_table).getVisibility());
        assertEquals("Ошибка соединения с сервером. Попробуйте позже!", text(dialog(), R.id.tv_no_payouts));

        server.shutdown();
        menu(R.id.menu_payouts);
        settle();
        assertEquals("Ошибка соединения с сервером. Попробуйте позже!", text(dialog(), R.id.tv_no_payouts));
    }

    @Test
    public void supportMessageReachesTheServer() throws Exception {
        respond("POST messages", "{}");
        start();
        menu(R.id.menu_support);
        Dialog form = dialog();
        // Sending an empty message only toasts, and the same form takes the message typed next.
        form.findViewById(R.id.btn_dialog_send).performClick();
        assertEquals("Введите сообщение", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_message)).setText("Где мои монеты?");
        form.findViewById(R.id.btn_dialog_send).performClick();
        // The typed text arrives as the form field message.
        assertEquals("Где мои монеты?", field(request("POST messages"), "message"));
        settle();
        assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void instructionAndMoreCloseWithTheirButton() {
        start();
        menu(R.id.menu_instruction);
        Dialog instruction = dialog();
        // Each dialog is fetched right after its menu item, so dialog() returns the one just
        // opened.
        instruction.findViewById(R.id.dialogInstructionButton).performClick();
        assertFalse(instruction.isShowing());
        menu(R.id.menu_more);
        Dialog more = dialog();
        more.findViewById(R.id.btn_dialog_ok).performClick();
        assertFalse(more.isShowing());
    }
}
