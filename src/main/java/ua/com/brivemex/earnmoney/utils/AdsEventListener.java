/*
 * Receives the outcome of loading and watching one rewarded video.
 */
package ua.com.brivemex.earnmoney.utils;

public interface AdsEventListener {

    void onVideoLoaded();

    void onVideoCompleted();

    void onVideoFailedToLoad(String info);
}
