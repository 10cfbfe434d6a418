package com.pollfish.interfaces;

/**
 * Stand-in for the survey SDK's listener (see com.pollfish.main.PollFish).
 */
public interface PollfishSurveyCompletedListener {

    void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice);
}
