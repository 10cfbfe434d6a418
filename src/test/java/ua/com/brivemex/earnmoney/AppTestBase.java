/*
 * Before each test this base starts a MockWebServer, points RetrofitClient at it and installs
 * default answers for sign-in and the task list. After the test it shuts the server down. Tests
 * change answers with respond and build the activity with start. waitFor, settle or watchVideo
 * pump the main looper so Retrofit callbacks and timed events run. Requests are read back with
 * request and field, and the screen with titles, balance, dialog and text. route is the shared key
 * between answers and recorded requests.
 */
package ua.com.brivemex.earnmoney;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ua.com.brivemex.earnmoney.fragments.ListFragment;
import ua.com.brivemex.earnmoney.remote.RetrofitClient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity under Robolectric against a MockWebServer that answers each route
 * ("METHOD path" under /api/v1/) with the response set for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public abstract class AppTestBase {

    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    /**
     * Task ids in list order. exercises gives each a cost equal to its id, so "28" costs "28.00"
     * and earns 28 coins.
     */
    static final String[] TASKS = {"27", "28", "29", "30", "31", "32", "33"};
    final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because the dispatcher reads it on the server's threads while the test thread may
     * replace answers.
     */
    final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        ListFragment.isRecyclerAvailable = true;
        SERVER_LOG.setLevel(Level.WARNING);
        // System properties outlive a test, so flags that earlier tests set are cleared.
        System.clearProperty("ads.nofill");
        System.clearProperty("pollfish.nosurvey");
        respond("POST users", "{\"data\":{\"token\":\"t1\",\"user_id\":\"7\"}}");
        respond("GET exercises", exercises());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(route(request));
                // A route with no answer gets 404, which the app handles as an unsuccessful
                // response.
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Set after start because the address includes the port the server picked. getApi reads
        // the property on each call.
        System.setProperty(RetrofitClient.SERVER_PROPERTY, server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void respond(String route, String json) {
        responses.put(route, new MockResponse().setBody(json));
    }

    void respond(String route, int code) {
        responses.put(route, new MockResponse().setResponseCode(code));
    }

    /**
     * All seven tasks, the ones named finished.
     */
    static String exercises(String... finished) {
        List<String> items = new ArrayList<>();
        for (String id : TASKS) {
            // Only task "32" gets custom_data: a JSON object written as a string with its quotes
            // escaped.
            String custom = id.equals("32")
                    ? ",\"custom_data\":\"{\\\"name\\\":\\\"Survey\\\",\\\"name2\\\":\\\"Answer\\\",\\\"description\\\":\\\"p\\\"}\"" : "";
            boolean done = java.util.Arrays.asList(finished).contains(id);
            // E.g. exercises("28") gives task 28 a nonzero finish_time and every other task
            // finish_time 0.
            items.add("{\"id\":\"" + id + "\",\"cost\":\"" + id + ".00\",\"finish_time\":" + (done ? 1700000000 : 0) + custom + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is ready once its progress view exists and is GONE. Each call builds a new
        // activity over the same stored preferences.
        waitFor(() -> activity.findViewById(R.id.list_progress) != null
                && activity.findViewById(R.id.list_progress).getVisibility() == View.GONE);
        return activity;
    }

    void waitFor(java.util.function.BooleanSupplier condition) {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about 10 seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("timed out");
    }

    /**
     * Runs the main looper until no call to the server is left and no answer waits to be handled.
     */
    void settle() {
        // Reads RetrofitClient's private shared OkHttpClient to see calls still running or queued.
        // Idling alone would miss answers still on the network.
        okhttp3.Dispatcher calls = ReflectionHelpers.<OkHttpClient>getStaticField(RetrofitClient.class, "client").dispatcher();
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    void watchVideo(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the looper's clock by millis so a video timed to end after that long completes.
        // It then settles so the reward upload and its answer are handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    RecordedRequest request(String route) throws InterruptedException {
        // Takes recorded requests in arrival order and drops those before the match. Five seconds
        // without a new request ends the search in failure.
        for (RecordedRequest request; (request = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (route(request).equals(route)) {
                return request;
            }
        }
        throw new AssertionError("no request " + route);
    }

    static String field(RecordedRequest request, String name) {
        // Puts the form body behind a query mark so HttpUrl decodes it. clone leaves the body
        // unread for later calls.
        return HttpUrl.parse("http://form/?" + request.getBody().clone().readUtf8()).queryParameter(name);
    }

    static String route(RecordedRequest request) {
        // E.g. POST /api/v1/users becomes "POST users".
        return request.getMethod() + " " + request.getRequestUrl().encodedPath().replace("/api/v1/", "");
    }

    RecyclerView list() {
        return activity.findViewById(R.id.exer_list);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(text(list().getChildAt(i), R.id.tv_header));
        }
        return titles;
    }

    void tap(int position) {
        // position counts the list's laid-out child views, not adapter items.
        list().getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String balance() {
        return text(activity.getWindow().getDecorView(), R.id.tv_balance);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
