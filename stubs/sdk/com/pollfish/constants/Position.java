package com.pollfish.constants;

/**
 * Stand-in for the survey SDK's indicator positions (see com.pollfish.main.PollFish).
 */
public enum Position {
    TOP_RIGHT
}
