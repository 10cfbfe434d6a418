/*
 * Runs the whole app once against a local AppServer and prints its screen. It is a quick look, not
 * a check: nothing is asserted. The server is started and the system property set before the
 * activity is built, because onCreate sends the first request and RetrofitClient reads the
 * property on each call. The finally block stops the server even when the run throws.
 */
package ua.com.brivemex.earnmoney;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import appserver.AppServer;
import ua.com.brivemex.earnmoney.remote.RetrofitClient;
import ua.com.brivemex.earnmoney.utils.Keys;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here: the stand-in server from stubs/ on this machine, then MainActivity under
 * Robolectric; prints what the screen shows once the task list has loaded.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer(0, Keys.SECRET_KEY);
        server.start();
        System.setProperty(RetrofitClient.SERVER_PROPERTY, "http://localhost:" + server.getPort() + "/");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View progress = null;
            // Up to 500 rounds of 20 ms, about 10 seconds. Each round idles the main looper so
            // Retrofit callbacks run, until the list's progress view exists and is hidden. When
            // time runs out it prints whatever is on screen.
            for (int i = 0; i < 500 && (progress == null || progress.getVisibility() == View.VISIBLE); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                progress = activity.findViewById(R.id.list_progress);
            }
            System.out.println(((TextView) activity.findViewById(R.id.tv_balance)).getText());
            RecyclerView list = activity.findViewById(R.id.exer_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                System.out.println("- " + ((TextView) card.findViewById(R.id.tv_header)).getText()
                        + ": " + ((TextView) card.findViewById(R.id.tv_description)).getText());
            }
            TextView noTasks = activity.findViewById(R.id.tv_available_exercises);
            if (noTasks.getVisibility() == View.VISIBLE) {
                System.out.println(noTasks.getText());
            }
        } finally {
            server.stop();
        }
    }
}
