package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;

/**
 * Stand-in for the survey SDK, a survey service that can't be had here. initWith fetches a survey
 * and reports it received, or not available while the system property "pollfish.nosurvey" is set;
 * show() shows a received survey and reports it completed. Listeners run on the main thread.
 */
public class PollFish {

    private static ParamsBuilder params;
    private static boolean received;

    public static void initWith(Activity activity, final ParamsBuilder paramsBuilder) {
        params = paramsBuilder;
        received = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (System.getProperty("pollfish.nosurvey") != null) {
                    paramsBuilder.notAvailableListener.onPollfishSurveyNotAvailable();
                } else {
                    received = true;
                    paramsBuilder.receivedListener.onPollfishSurveyReceived(false, 0);
                }
            }
        });
    }

    public static void show() {
        if (!received) {
            return;
        }
        received = false;
        final ParamsBuilder shown = params;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shown.completedListener.onPollfishSurveyCompleted(false, 0);
            }
        });
    }

    public static void hide() {
        // The stand-in draws no indicator, so there is nothing to hide.
    }

    public static class ParamsBuilder {

        private PollfishSurveyCompletedListener completedListener;
        private PollfishSurveyNotAvailableListener notAvailableListener;
        private PollfishSurveyReceivedListener receivedListener;

        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder indicatorPosition(Position position) {
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            return this;
        }

        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public ParamsBuilder pollfishSurveyCompletedListener(PollfishSurveyCompletedListener listener) {
            completedListener = listener;
            return this;
        }

        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener listener) {
            notAvailableListener = listener;
            return this;
        }

        public ParamsBuilder pollfishSurveyReceivedListener(PollfishSurveyReceivedListener listener) {
            receivedListener = listener;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
