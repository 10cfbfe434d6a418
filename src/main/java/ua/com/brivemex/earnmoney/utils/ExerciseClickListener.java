/*
 * Callback that is given the task the user clicked on.
 */
package ua.com.brivemex.earnmoney.utils;

import ua.com.brivemex.earnmoney.pojo.Exercise;

public interface ExerciseClickListener {

    void onExerciseClick(Exercise exercise);
}
