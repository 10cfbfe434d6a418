/*
 * Drives the task list as a user would: it signs in, lists tasks, taps rows and lets videos end by
 * advancing the looper's clock. It then checks reward uploads, toasts, dialogs and the balance.
 * While nothing is finished, positions follow TASKS: 0 is the daily bonus for task 27, 1 to 4 and
 * 6 are video tasks, and 5 is the survey. The ads.nofill and pollfish.nosurvey properties make a
 * video load or the survey fail.
 */
package ua.com.brivemex.earnmoney;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import ads.RewardedVideo;
import okhttp3.mockwebserver.RecordedRequest;
import ua.com.brivemex.earnmoney.utils.Keys;
import ua.com.brivemex.earnmoney.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskListTest extends AppTestBase {

    @Test
    public void firstStartSignsInAndALaterStartKeepsTheToken() throws Exception {
        start();
        // The first start posts app id 6, then asks for the list with the token from that answer.
        assertEquals("6", field(request("POST users"), "app_id"));
        assertEquals("Bearer t1", request("GET exercises").getHeader("Authorization"));
        assertEquals("7", Prefs.getUserId(activity));
        assertEquals("Баланс: 0 монет", balance());
        assertEquals(7, titles().size());

        start();
        // request() already consumed the first start's requests. The next one recorded therefore
        // shows the second start went straight to the list without signing in.
        assertEquals("GET exercises", route(server.takeRequest()));
    }

    @Test
    public void listShowsUnfinishedTasksAndTheDailyBonus() throws Exception {
        respond("GET exercises", exercises("27", "28", "33"));
        start();
        // With 27, 28 and 33 finished, the bonus row stays on top and only tasks 29 to 32 follow.
        assertEquals(Arrays.asList("Ежедневный бонус", "Видео Chartboost", "Видео Vungle", "Видео StartApp", "Survey"),
                titles());
        View survey = list().getChildAt(4);
        // The survey's title and description come from name and name2 in task 32's custom_data.
        assertEquals("Answer", text(survey, R.id.tv_description));
        Drawable icon = ((ImageView) survey.findViewById(R.id.iv_left)).getDrawable();
        assertEquals(R.drawable.ic6_1, shadowOf(icon).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_available_exercises).getVisibility());

        respond("GET exercises", exercises("27", "28", "29", "30", "31", "32", "33"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // Calls the swipe layout's listener directly, as a pull-to-refresh would, which reloads
        // the now all-finished list.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_available_exercises).getVisibility());
    }

    @Test
    public void unreachableServerGivesTheErrorToast() throws Exception {
        // A stored token skips sign-in, so the failing request is the task list.
        Prefs.setToken("t1", org.robolectric.RuntimeEnvironment.getApplication());
        server.shutdown();
        start();
        assertEquals("Ошибка соединения с сервером. Попробуйте позже!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyBonusPlaysAVideoUntilTakenThenOffersTheNextTask() throws Exception {
        // Makes the bonus video fail to load. The second tap, without the property, plays it to
        // the end and uploads task 27.
        System.setProperty("ads.nofill", "StartApp");
        start();
        tap(0);
        assertEquals("Не удалось загрузить видео. Попробуйте позже!", ShadowToast.getTextOfLatestToast());
        System.clearProperty("ads.nofill");
        tap(0);
        watchVideo(RewardedVideo.VIDEO_MILLIS);
        assertEquals("27", field(request("POST rewards"), "exercise_id"));

        respond("GET exercises", exercises("27"));
        // With 27 finished, the bonus dialog enables its more button, which closes the dialog and
        // plays task 28's video.
        start();
        tap(0);
        Dialog bonus = dialog();
        assertTrue(bonus.findViewById(R.id.btn_dialog_more).isEnabled());
        bonus.findViewById(R.id.btn_dialog_more).performClick();
        assertFalse(bonus.isShowing());
        watchVideo(RewardedVideo.VIDEO_MILLIS);
        assertEquals("28", field(request("POST rewards"), "exercise_id"));

        respond("GET exercises", exercises("27", "28", "29", "30", "31", "32", "33"));
        start();
        tap(0);
        assertFalse(dialog().findViewById(R.id.btn_dialog_more).isEnabled());
    }

    @Test
    public void videoTasksEarnTheirRewardWithinTheDailyLimit() throws Exception {
        start();
        // Every video position uploads its own task id, and the survey at 5 is skipped. No reward
        // answer is set, so each upload gets 404.
        for (int position : new int[]{1, 2, 3, 4, 6}) {
            tap(position);
            watchVideo(RewardedVideo.VIDEO_MILLIS);
            assertEquals(TASKS[position], field(request("POST rewards"), "exercise_id"));
        }

        VideoLimiter limiter = new VideoLimiter(activity);
        for (int i = 0; i < VideoLimiter.DAILY_LIMIT - 1; i++) {
            // The video watched at position 1 already counted once, so 1 + 4 = 5 reaches
            // DAILY_LIMIT and isAdColonyAvailable turns false.
            limiter.increaseAdColonyCount();
        }
        tap(1);
        assertEquals("Вы выполнили все задания на сегодня. Попробуйте завтра!", ShadowToast.getTextOfLatestToast());

        System.setProperty("ads.nofill", "Vungle");
        // Position 3 is the video task whose network nofill now names, so its load fails.
        tap(3);
        assertEquals("Не удалось загрузить видео. Попробуйте позже!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surveyShowsOnlyOnceReceived() {
        start();
        tap(5);
        assertNull(ShadowToast.getTextOfLatestToast());

        System.setProperty("pollfish.nosurvey", "true");
        // With no survey received, the tap only toasts that the task is not ready.
        start();
        tap(5);
        assertEquals("Задание еще не готово. Попробуйте позже!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedRewardIsSignedShownAndAddedToTheBalance() throws Exception {
        respond("POST rewards", "{\"data\":{}}");
        start();
        // Consumes the first list fetch, so the later request() call finds the reload after the
        // reward. The answer set next drops task 28 from that reload.
        request("GET exercises");
        respond("GET exercises", exercises("28"));
        tap(1);
        watchVideo(RewardedVideo.VIDEO_MILLIS);
        RecordedRequest reward = request("POST rewards");
        String signed = "28" + field(reward, "date_start") + field(reward, "date_end") + Keys.SECRET_KEY;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes());
        // %032x keeps the leading zeros that BigInteger drops, giving the 32 hex digits of an MD5.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), field(reward, "hash"));
        assertTrue(field(reward, "date_end").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Bearer t1", reward.getHeader("Authorization"));

        assertEquals("Вы получили 28 монет", text(dialog(), R.id.dialog_message));
        // Cost "28.00" makes 28 coins, shown in the dialog and on the balance line.
        assertEquals("Баланс: 28 монет", balance());
        request("GET exercises");
        settle();
        assertFalse(titles().contains("Видео AdColony"));

        tap(1);
        watchVideo(RewardedVideo.VIDEO_MILLIS);
        // With 28 gone from the list, position 1 is task 29, so the balance becomes 28 + 29 = 57.
        assertEquals("Баланс: 57 монет", balance());
    }

    @Test
    public void refusedOrUnreachableRewardGivesTheErrorToast() throws Exception {
        respond("POST rewards", 403);
        start();
        tap(1);
        watchVideo(RewardedVideo.VIDEO_MILLIS);
        assertEquals("Ошибка соединения с сервером. Попробуйте позже!", ShadowToast.getTextOfLatestToast());
        assertEquals("Баланс: 0 монет", balance());

        ShadowToast.reset();
        tap(2);
        // Shut down while the video plays, so only the reward upload fails to connect.
        server.shutdown();
        watchVideo(RewardedVideo.VIDEO_MILLIS);
        assertEquals("Ошибка соединения с сервером. Попробуйте позже!", ShadowToast.getTextOfLatestToast());
        // Neither failure showed a reward dialog.
        assertEquals(Collections.emptyList(), ShadowDialog.getShownDialogs());
    }

    @Test
    public void anotherTapWhileATaskRunsIsRefused() {
        start();
        tap(4);
        // Task 31's video is still unwatched when task 33 is tapped.
        tap(6);
        assertEquals("Дождитесь окончания текущего задания", ShadowToast.getTextOfLatestToast());
    }
}
