package com.pollfish.interfaces;

/**
 * Stand-in for the survey SDK's listener (see com.pollfish.main.PollFish).
 */
public interface PollfishSurveyNotAvailableListener {

    void onPollfishSurveyNotAvailable();
}
