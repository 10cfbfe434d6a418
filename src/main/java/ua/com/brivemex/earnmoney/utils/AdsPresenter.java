package ua.com.brivemex.earnmoney.utils;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ads.RewardedVideo;

/**
 * Plays the ad networks' rewarded videos. Each init loads a video of its network and tells the
 * listener whether it loaded; the matching play shows it and, once it is watched to the end, sets
 * Keys.DATE_END and tells the listener it completed.
 */
public class AdsPresenter {

    private Activity activity;
    private RewardedVideo video;

    public AdsPresenter(Activity activity) {
        this.activity = activity;
    }

    public void initStartApp(AdsEventListener listener) {
        init("StartApp", listener);
    }

    public void playStartApp() {
        video.show();
    }

    public void initAdcolony(AdsEventListener listener) {
        init("AdColony", listener);
    }

    public void playAdcolonyVideo() {
        video.show();
    }

    public void initChartboost(AdsEventListener listener) {
        init("Chartboost", listener);
    }

    public void playChartVideo() {
        video.show();
    }

    public void initVungle(AdsEventListener listener) {
        init("Vungle", listener);
    }

    public void playVungleVideo() {
        video.show();
    }

    public void initAdBuddiz(AdsEventListener listener) {
        init("AdBuddiz", listener);
    }

    public void playAdBuddiz() {
        video.show();
    }

    private void init(String network, final AdsEventListener listener) {
        video = new RewardedVideo(activity, network, new RewardedVideo.Listener() {
            @Override
            public void onLoaded() {
                listener.onVideoLoaded();
            }

            @Override
            public void onFailedToLoad(String reason) {
                listener.onVideoFailedToLoad(reason);
            }

            @Override
            public void onCompleted() {
                SimpleDateFormat formatForDateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Keys.DATE_END = formatForDateNow.format(new Date()).replace(' ', 'T');
                listener.onVideoCompleted();
            }
        });
        video.load();
    }
}
