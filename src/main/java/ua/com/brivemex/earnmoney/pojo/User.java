package ua.com.brivemex.earnmoney.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * What the server gives a newly signed-in user.
 */
public class User {

    public String token;
    @SerializedName("user_id")
    public String userId;
}
