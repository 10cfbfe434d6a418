/*
 * Shows the exercises a user can still complete and starts a rewarded activity when one is tapped.
 * getExercises fetches the list over Retrofit, drops finished entries, sets local titles and
 * icons, and passes the result to the RecyclerView adapter. The adapter calls onExerciseClick,
 * which chooses an AdsPresenter init/play pair or the Pollfish survey by exercise id. After a
 * completed video, uploadReward signs the id and the Keys start and end times with an MD5 hex
 * digest, posts them, adds the reward to the stored balance and reloads the list. The static
 * isRecyclerAvailable flag, shared by all these callbacks, blocks new taps while a video loads or
 * plays.
 */
package ua.com.brivemex.earnmoney.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.main.PollFish;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.brivemex.earnmoney.MainActivity;
import ua.com.brivemex.earnmoney.R;
import ua.com.brivemex.earnmoney.VideoLimiter;
import ua.com.brivemex.earnmoney.adapters.ExerciseListRecyclerViewAdapter;
import ua.com.brivemex.earnmoney.dialogs.Dialogs;
import ua.com.brivemex.earnmoney.pojo.DataResponse;
import ua.com.brivemex.earnmoney.pojo.Exercise;
import ua.com.brivemex.earnmoney.pojo.Reward;
import ua.com.brivemex.earnmoney.remote.RetrofitClient;
import ua.com.brivemex.earnmoney.utils.AdsEventListener;
import ua.com.brivemex.earnmoney.utils.AdsPresenter;
import ua.com.brivemex.earnmoney.utils.ExerciseClickListener;
import ua.com.brivemex.earnmoney.utils.Keys;
import ua.com.brivemex.earnmoney.utils.Prefs;

/**
 * Also serves as the adapter's ExerciseClickListener, so a tap on any row arrives in
 * onExerciseClick with that row's Exercise.
 */
public class ListFragment extends Fragment implements ExerciseClickListener {

    /**
     * These ids are matched against Exercise.getId() in both switches below. FIRST_BUTTON also
     * marks the daily bonus row, which the filter keeps even after it is finished.
     */
    private final String FIRST_BUTTON = "27";
    private final String SECOND_BUTTON = "28";
    private final String THIRD_BUTTON = "29";
    private final String FOURTH_BUTTON = "30";
    private final String FIFTH_BUTTON = "31";
    private final String SIXTH_BUTTON = "32";
    private final String SEVENTH_BUTTON = "33";
    private RecyclerView recyclerView;
    private ExerciseListRecyclerViewAdapter recyclerViewAdapter;
    private TextView textView;
    /**
     * getExercises replaces this with a new list on every load. The adapter keeps a reference to
     * whichever list it was built with.
     */
    private List<Exercise> exerciseList = new ArrayList<>();
    private ProgressBar progressbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AdsPresenter ap;
    private Activity activity;
    /**
     * Set by the Pollfish received and not-available listeners. onExerciseClick reads it before
     * calling PollFish.show().
     */
    boolean pollfish = false;
    boolean startapp = false;
    /**
     * Set once the daily video completes. While it is true, further "daily" taps start nothing. It
     * lasts only as long as this fragment instance.
     */
    private boolean isDailyBonusWatched = false;
    VideoLimiter videoLimiter;
    /**
     * Static and volatile, so every instance and every ad callback sees one value. It is cleared
     * before an ad is requested. It is set back by showProgress(false), uploadReward and some
     * failure callbacks.
     */
    public static volatile boolean isRecyclerAvailable = true;
    PollFish.ParamsBuilder paramsBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        ap = new AdsPresenter(activity);
        // Built once per fragment. onResume passes it to PollFish.initWith each time the fragment
        // comes back to the foreground.
        paramsBuilder = new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY")
                .indicatorPosition(Position.TOP_RIGHT)
                .releaseMode(true)
                .customMode(true)
                .pollfishSurveyCompletedListener(new PollfishSurveyCompletedListener() {

                    // Completing a survey triggers no reward upload or list reload in this
                    // fragment.
                    @Override
                    public void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice) {
                    }
                })
                .pollfishSurveyNotAvailableListener(new PollfishSurveyNotAvailableListener() {

                    @Override
                    public void onPollfishSurveyNotAvailable() {
                        // With no survey available, the sixth exercise shows the not-ready toast
                        // instead of opening Pollfish.
                        pollfish = false;
                    }
                })
                .pollfishSurveyReceivedListener(new PollfishSurveyReceivedListener() {

                    @Override
                    public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice) {
                        // A received survey enables PollFish.show() for the sixth exercise.
                        pollfish = true;
                    }
                })
                .build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = view.findViewById(R.id.exer_list);
        progressbar = view.findViewById(R.id.list_progress);
        textView = view.findViewById(R.id.tv_available_exercises);
        // The empty-list text stays hidden until the response decides whether to show it.
        textView.setVisibility(View.GONE);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        recyclerView.setVisibility(View.VISIBLE);

        // Created here so the limit checks inside the ad callbacks have a limiter to ask.
        videoLimiter = new VideoLimiter(getActivity());
        getExercises();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Stops the swipe spinner at once, because getExercises shows its own progress bar
                // while loading.
                swipeRefreshLayout.setRefreshing(false);
                getExercises();
            }
        });
        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView, List<Exercise> exerciseList) {
        // On an empty list the adapter is not replaced, so the RecyclerView keeps showing the rows
        // of the previous adapter.
        if (!exerciseList.isEmpty()) {
            recyclerViewAdapter = new ExerciseListRecyclerViewAdapter(exerciseList, this, activity);
            recyclerView.setAdapter(recyclerViewAdapter);
        }
    }

    private void getExercises() {
        showProgress(true);
        // A new list is used rather than clearing the old one, so the current adapter keeps its
        // previous rows until setupRecyclerView swaps in a new adapter.
        exerciseList = new ArrayList<>();
        Log.d("exercises", "get Exercise start Size " + exerciseList.size());
        // Authenticates with the stored token as a Bearer header. The callbacks below run when the
        // call ends.
        Call<List<Exercise>> call = RetrofitClient.getApi(1).getExercises("Bearer " + Prefs.getToken(activity));
        call.enqueue(new Callback<List<Exercise>>() {
            @Override
            public void onResponse(Call<List<Exercise>> call, Response<List<Exercise>> response) {
                if (response.isSuccessful()) {
                    // Only a successful response reaches here, and its body is appended to the
                    // fresh list.
                    exerciseList.addAll(response.body());
                    Log.d("exercises", "ExerciseSize " + exerciseList.size());
                    // Drop finished exercises, except the daily bonus
                    for (int i = 0; i < exerciseList.size(); ) {
                        // The index advances only when a row is kept, because remove shifts the
                        // later rows down. Example: for [A finished, B unfinished], i=0 removes A,
                        // B moves to index 0 and is checked again and kept, then i=1 ends the
                        // loop.
                        if (exerciseList.get(i).getFinishTime() == 0 || exerciseList.get(i).getId().equals(FIRST_BUTTON)) {
                            i++;
                        } else {
                            exerciseList.remove(i);
                        }
                    }
                    for (int i = 0; i < exerciseList.size(); i++) {
                        Log.d("ListFragment", "onResponse: id: " + exerciseList.get(i).getId());
                        Log.d("ListFragment", "onResponse: title: " + exerciseList.get(i).getTitle());
                        // Ids outside the seven constants keep the server's title and get no image
                        // names.
                        switch (exerciseList.get(i).getId()) {
                            case FIRST_BUTTON:
                                exerciseList.get(i).setTitle(str(R.string.title27));
                                exerciseList.get(i).setDescription(str(R.string.description27));
                                exerciseList.get(i).setImgMain("ic1_1");
                                exerciseList.get(i).setImgMini("ic1_2");
                                break;
                            case SECOND_BUTTON:
                                exerciseList.get(i).setTitle(str(R.string.title28));
                                exerciseList.get(i).setDescription(str(R.string.description28));
                                exerciseList.get(i).setImgMain("ic2_1");
                                exerciseList.get(i).setImgMini("ic2_2");
                                break;
                            case THIRD_BUTTON:
                                exerciseList.get(i).setTitle(str(R.string.title29));
                                exerciseList.get(i).setDescription(str(R.string.description29));
                                exerciseList.get(i).setImgMain("ic5_1");
                                exerciseList.get(i).setImgMini("ic5_2");
                                break;
                            case FOURTH_BUTTON:
                                exerciseList.get(i).setTitle(str(R.string.title30));
                                exerciseList.get(i).setDescription(str(R.string.description30));
                                exerciseList.get(i).setImgMain("ic3_1");
                                exerciseList.get(i).setImgMini("ic3_2");
                                break;
                            case FIFTH_BUTTON:
                                exerciseList.get(i).setTitle(str(R.string.title31));
                                exerciseList.get(i).setDescription(str(R.string.description31));
                                exerciseList.get(i).setImgMain("ic4_1");
                                exerciseList.get(i).setImgMini("ic4_2");
                                break;
                            case SIXTH_BUTTON:
                                try {
                                    // customData is parsed as JSON, and its "name", "name2" and
                                    // "description" become title, description and sdk. On a
                                    // JSONException, fields set before the failing key stay set,
                                    // and the images are still assigned.
                                    JSONObject jsonObject = new JSONObject(exerciseList.get(i).getCustomData());
                                    exerciseList.get(i).setTitle(jsonObject.getString("name"));
                                    exerciseList.get(i).setDescription(jsonObject.getString("name2"));
                                    exerciseList.get(i).setSdk(jsonObject.getString("description"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                exerciseList.get(i).setImgMain("ic6_1");
                                exerciseList.get(i).setImgMini("ic6_2");
                                break;
                            case SEVENTH_BUTTON:
                                exerciseList.get(i).setTitle(str(R.string.title33));
                                exerciseList.get(i).setDescription(str(R.string.description33));
                                exerciseList.get(i).setImgMain("ic7_1");
                                exerciseList.get(i).setImgMini("ic7_2");
                                break;
                        }
                    }
                    // Because the daily bonus row is kept even when finished, a list of one row
                    // can be that row alone, so the empty text is shown.
                    if (exerciseList.size() <= 1) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                    // Guards the case where the response arrives without a RecyclerView set.
                    if (recyclerView != null) {
                        setupRecyclerView(recyclerView, exerciseList);
                    }
                } else {
                    toast(str(R.string.message_reward_error));
                }
                // Also sets isRecyclerAvailable back to true, so taps work again after any load.
                showProgress(false);
            }

            @Override
            public void onFailure(Call<List<Exercise>> call, Throwable t) {
                showProgress(false);
                toast(str(R.string.message_reward_error));
            }
        });
    }

    @Override
    public void onExerciseClick(final Exercise exercise) {
        // While a video is loading or playing, taps only show the unavailable message.
        if (isRecyclerAvailable) {
            final String exerciseId = exercise.getId();
            // The start time is the current local time as "yyyy-MM-dd HH:mm:ss", with the space
            // replaced by 'T'. Locale.US keeps the digits ASCII for the hash and the upload.
            SimpleDateFormat formatForDateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Keys.DATE_START = formatForDateNow.format(new Date()).replace(' ', 'T');
            // The cost is stored as a string and later parsed as a float when the reward is
            // credited.
            Keys.REWARD = exercise.getCost();
            // For a finished daily bonus, only the dialog is shown, because FIRST_BUTTON matches
            // no case below. For an unfinished one, the Exercise id is changed to "daily" so the
            // switch runs the video branch. That branch sets the id back to FIRST_BUTTON when the
            // video completes or fails.
            if (exercise.getId().equals(FIRST_BUTTON)) {
                if (exercise.getFinishTime() != 0) {
                    boolean hasOtherTasks = exerciseList.size() > 1;
                    // The "more" action opens row index 1. That row exists only when hasOtherTasks
                    // is true.
                    new Dialogs(getActivity()).daybonus(hasOtherTasks,
                            new Dialogs.DaybonusButtonListener() {
                                @Override
                                public void onMoreClick() {
                                    // Sets the flag back first so that the recursive
                                    // onExerciseClick gets past the guard.
                                    isRecyclerAvailable = true;
                                    onExerciseClick(exerciseList.get(1));
                                }
                            });
                } else {
                    exercise.setId("daily");
                }
            }
            switch (exercise.getId()) {
                case "daily":
                    // If the bonus was already watched in this instance, the tap does nothing and
                    // the flag is left as it was.
                    if (!isDailyBonusWatched) {
                        isRecyclerAvailable = false;
                        ap.initStartApp(new AdsEventListener() {
                            @Override
                            public void onVideoLoaded() {
                                showProgress(false);
                                ap.playStartApp();
                            }

                            @Override
                            public void onVideoCompleted() {
                                // exerciseId was captured before the id was changed to "daily", so
                                // the server receives FIRST_BUTTON's id.
                                uploadReward(exerciseId);
                                // Writes to index 0 and refreshes that adapter position, so the
                                // bonus row is expected first. The nonzero finish time makes the
                                // next tap open the dialog.
                                exerciseList.get(0).setFinishTime(999999);
                                recyclerViewAdapter.notifyItemChanged(0);
                                exercise.setId(FIRST_BUTTON);
                                isDailyBonusWatched = true;
                            }

                            @Override
                            public void onVideoFailedToLoad(String info) {
                                showProgress(false);
                                exercise.setId(FIRST_BUTTON);
                                toast(str(R.string.failed_to_load_video));
                            }
                        });
                    }
                    break;
                // Each video branch follows the same steps: show progress, lock the list, then
                // init with a listener. On load it checks the VideoLimiter, then either plays or
                // shows a fixed toast and unlocks the list. On completion it uploads the reward
                // and increases that limiter count.
                case SECOND_BUTTON:
                    showProgress(true);
                    isRecyclerAvailable = false;
                    Log.d("prepare", "prepare to play adcolony");
                    ap.initAdcolony(new AdsEventListener() {
                        @Override
                        public void onVideoLoaded() {
                            showProgress(false);
                            // The daily limit is checked only after the ad has loaded, so a load
                            // is requested even when the limit is reached.
                            if (videoLimiter.isAdColonyAvailable()) {
                                ap.playAdcolonyVideo();
                            } else {
                                Toast.makeText(getActivity(), "Вы выполнили все задания на сегодня." +
                                        " Попробуйте завтра!", Toast.LENGTH_SHORT).show();
                                isRecyclerAvailable = true;
                            }
                        }

                        @Override
                        public void onVideoCompleted() {
                            uploadReward(exerciseId);
                            videoLimiter.increaseAdColonyCount();
                        }

                        @Override
                        public void onVideoFailedToLoad(String s) {
                            // showProgress(false) here also unlocks the list, so the user can tap
                            // again after a failed load.
                            Log.d("adColony", s);
                            showProgress(false);
                            toast(str(R.string.failed_to_load_video));
                        }
                    });
                    break;
                case THIRD_BUTTON:
                    Log.d("prepare", "prepare to play chartboost");
                    showProgress(true);
                    isRecyclerAvailable = false;
                    ap.initChartboost(new AdsEventListener() {
                        @Override
                        public void onVideoLoaded() {
                            showProgress(false);
                            if (videoLimiter.isChartboostAvailable()) {
                                ap.playChartVideo();
                            } else {
                                Toast.makeText(getActivity(), "Вы выполнили все задания на сегодня." +
                                        " Попробуйте завтра!", Toast.LENGTH_SHORT).show();
                                isRecyclerAvailable = true;
                            }
                        }

                        @Override
                        public void onVideoCompleted() {
                            videoLimiter.increaseChartboostCount();
                            uploadReward(exerciseId);
                        }

                        @Override
                        public void onVideoFailedToLoad(String s) {
                            Log.d("chartboost", s);
                            showProgress(false);
                            toast(str(R.string.failed_to_load_video));
                        }
                    });
                    break;
                case FOURTH_BUTTON:
                    showProgress(true);
                    isRecyclerAvailable = false;
                    Log.d("prepare", "prepare to play vungle");
                    ap.initVungle(new AdsEventListener() {
                        @Override
                        public void onVideoLoaded() {
                            showProgress(false);
                            if (videoLimiter.isVungleAvailable()) {
                                ap.playVungleVideo();
                            } else {
                                Toast.makeText(getActivity(), "Вы выполнили все задания на сегодня." +
                                        " Попробуйте завтра!", Toast.LENGTH_SHORT).show();
                                isRecyclerAvailable = true;
                            }
                        }

                        @Override
                        public void onVideoCompleted() {
                            uploadReward(exerciseId);
                            videoLimiter.increaseVungleCount();
                        }

                        @Override
                        public void onVideoFailedToLoad(String s) {
                            showProgress(false);
                            toast(str(R.string.failed_to_load_video));
                        }
                    });
                    break;
                case FIFTH_BUTTON:
                    Log.d("prepare", "prepare to play startapp ");
                    showProgress(true);
                    isRecyclerAvailable = false;
                    ap.initStartApp(new AdsEventListener() {
                        @Override
                        public void onVideoLoaded() {
                            // Progress is not hidden on load in this branch. It stays up until the
                            // reward's list reload finishes or the load fails.
                            ap.playStartApp();
                        }

                        @Override
                        public void onVideoCompleted() {
                            uploadReward(exerciseId);
                        }

                        @Override
                        public void onVideoFailedToLoad(String s) {
                            showProgress(false);
                            isRecyclerAvailable = true;
                            toast(str(R.string.failed_to_load_video));
                        }
                    });
                    break;
                case SIXTH_BUTTON:
                    // Nothing is uploaded from this branch. The Pollfish survey runs in its own
                    // panel.
                    if (pollfish) {
                        PollFish.show();
                    } else {
                        // Shown when no survey was received since initWith.
                        toast("Задание еще не готово. Попробуйте позже!");
                    }
                    break;
                case SEVENTH_BUTTON:
                    showProgress(true);
                    isRecyclerAvailable = false;
                    // A failed load here unlocks the list and hides progress without showing a
                    // toast.
                    ap.initAdBuddiz(new AdsEventListener() {
                        @Override
                        public void onVideoLoaded() {
                            ap.playAdBuddiz();
                        }

                        @Override
                        public void onVideoCompleted() {
                            uploadReward(exerciseId);
                        }

                        @Override
                        public void onVideoFailedToLoad(String info) {
                            showProgress(false);
                            isRecyclerAvailable = true;
                        }
                    });
                    break;
            }
        } else {
            // Shown for any tap while isRecyclerAvailable is false.
            toast(str(R.string.unavailable_recycler));
        }
    }

    private void uploadReward(String exId) {
        // Unlocked before hashing, so the list is usable again whether or not the upload succeeds.
        isRecyclerAvailable = true;
        String dateStart = Keys.DATE_START;
        String dateEnd = Keys.DATE_END;
        // The exercise id, start time, end time and secret are joined in that order with no
        // separators, for example "28" followed by the two time strings and the key. The receiving
        // side must hash the same string to match.
        String valueToHash = exId + dateStart + dateEnd + Keys.SECRET_KEY;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(valueToHash.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF maps a negative byte to 0–255 before hex conversion. For
                // example, -1 becomes 255, giving "ff", and 10 gives "a", which is padded to "0a".
                // So 16 digest bytes always give 32 hex characters.
                StringBuilder hex = new StringBuilder(Integer.toHexString(aByte & 0xFF));
                while (hex.length() < 2) {
                    hex.insert(0, "0");
                }
                sb.append(hex);
            }
            // Kept in Keys as well as sent, so other code reading Keys sees the last hash.
            Keys.HASH = sb.toString();
            Call<DataResponse<Reward>> call = RetrofitClient.getApi(1).uploadReward("Bearer " + Prefs.getToken(activity), exId, dateStart, dateEnd, Keys.HASH);
            call.enqueue(new Callback<DataResponse<Reward>>() {
                @Override
                public void onResponse(Call<DataResponse<Reward>> call, Response<DataResponse<Reward>> response) {
                    if (response.isSuccessful()) {
                        // The reward shown is the cost truncated to an int, so "12.7" displays as
                        // 12.
                        new Dialogs(activity).rewarded(String.valueOf((int) Float.parseFloat(Keys.REWARD)));
                        isRecyclerAvailable = true;
                        // The stored balance is parsed as an int, and the truncated reward is
                        // added. For example, "100" and "12.7" give "112", which is saved through
                        // setRewardedCoins.
                        String localBalanceString = String.valueOf(Integer.valueOf(Prefs.getBalance(activity)) + (int) Float.parseFloat(Keys.REWARD));
                        Prefs.setRewardedCoins(localBalanceString, activity);
                        // Reloading the list makes the finished exercise drop out through the
                        // filter in getExercises.
                        getExercises();
                        // The balance display is refreshed only when the host activity is
                        // MainActivity.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateLocalBalance();
                        }
                    } else {
                        // Only a toast is shown. The list was already unlocked at the top of
                        // uploadReward.
                        toast(str(R.string.message_reward_error));
                    }
                }

                @Override
                public void onFailure(Call<DataResponse<Reward>> call, Throwable t) {
                    isRecyclerAvailable = true;
                    toast(str(R.string.message_reward_error));
                }
            });
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is not available, no upload is made and the reward is not credited.
            e.printStackTrace();
        }
    }

    /**
     * Hiding progress also unlocks the list. So any caller that hides the bar ends the lock set by
     * onExerciseClick.
     */
    private void showProgress(boolean progress) {
        if (progress) {
            progressbar.setVisibility(View.VISIBLE);
        } else {
            progressbar.setVisibility(View.GONE);
            isRecyclerAvailable = true;
        }
    }

    private void toast(String s) {
        Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
    }

    private String str(int res) {
        // Uses the activity captured in onCreate, not getActivity(), so it also works inside
        // network callbacks.
        return activity.getResources().getString(res);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pollfish is initialised again on every resume with the same parameters. It is then
        // hidden so that its indicator appears only through PollFish.show() in the sixth branch.
        PollFish.initWith(getActivity(), paramsBuilder);
        PollFish.hide();
    }
}
