/*
 * Declares for Retrofit the six server calls the app makes, each path relative to the versioned
 * base address that RetrofitClient builds. The POST calls are form-encoded, so each @Field becomes
 * a name=value pair in the request body, which is how the tests read them back. Answers are parsed
 * by Gson. Call<Void> calls are judged only by their status code.
 */
package ua.com.brivemex.earnmoney.remote;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ua.com.brivemex.earnmoney.pojo.DataResponse;
import ua.com.brivemex.earnmoney.pojo.Exercise;
import ua.com.brivemex.earnmoney.pojo.PayoutList;
import ua.com.brivemex.earnmoney.pojo.Reward;
import ua.com.brivemex.earnmoney.pojo.User;

/**
 * The server's calls. Tokens go as "Bearer TOKEN" in the Authorization header, except for
 * getPayouts, which takes the bare token as a query parameter.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("users")
    Call<DataResponse<User>> signIn(@Field("app_id") String appId);

    /**
     * The answer is a bare JSON array, not wrapped in DataResponse.
     */
    @GET("exercises")
    Call<List<Exercise>> getExercises(@Header("Authorization") String token);

    /**
     * The caller computes hash. TaskListTest checks it as the MD5 of the exercise id, both dates
     * and Keys.SECRET_KEY.
     */
    @FormUrlEncoded
    @POST("rewards")
    Call<DataResponse<Reward>> uploadReward(@Header("Authorization") String token,
                                            @Field("exercise_id") String exerciseId,
                                            @Field("date_start") String dateStart,
                                            @Field("date_end") String dateEnd,
                                            @Field("hash") String hash);

    @GET("payouts")
    Call<DataResponse<PayoutList>> getPayouts(@Query("token") String token, @Query("app_id") String appId);

    @FormUrlEncoded
    @POST("payouts")
    Call<Void> requestPayout(@Header("Authorization") String token,
                             @Field("email") String email,
                             @Field("service") String service,
                             @Field("account_number") String accountNumber,
                             @Field("coins") int coins);

    @FormUrlEncoded
    @POST("messages")
    Call<Void> sendMessage(@Header("Authorization") String token, @Field("message") String message);
}
