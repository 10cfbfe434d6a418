package ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the rewarded-video SDKs of the ad networks (StartApp, AdColony, Chartboost, Vungle,
 * AdBuddiz), ad services that can't be had here. A video loads at once unless its network is named
 * in the system property "ads.nofill"; shown, it counts as watched to the end after VIDEO_MILLIS.
 * The listener is called on the main thread.
 */
public class RewardedVideo {

    public static final long VIDEO_MILLIS = 15000;

    public interface Listener {
        void onLoaded();

        void onFailedToLoad(String reason);

        void onCompleted();
    }

    private final String network;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedVideo(Activity activity, String network, Listener listener) {
        this.network = network;
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !System.getProperty("ads.nofill", "").contains(network);
                if (loaded) {
                    listener.onLoaded();
                } else {
                    listener.onFailedToLoad(network + ": no video to show");
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted();
            }
        }, VIDEO_MILLIS);
    }
}
