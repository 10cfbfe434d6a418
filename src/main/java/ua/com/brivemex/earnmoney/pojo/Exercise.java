/*
 * Holds one task as Gson parses it from the exercise list. Its annotations map the snake_case keys
 * finish_time and custom_data onto camel-case fields. cost and customData stay text: the tests
 * send cost as "27.00" and custom_data as a JSON object written inside a string. Besides Gson,
 * code can set every field but cost and customData. sdk has a setter but no getter.
 */
package ua.com.brivemex.earnmoney.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * A task from the server. Title, description and images are filled in by the app; finishTime is 0
 * until the task is done.
 */
public class Exercise {

    private String id;
    private String cost;
    @SerializedName("finish_time")
    private long finishTime;
    @SerializedName("custom_data")
    private String customData;
    private String title;
    private String description;
    private String sdk;
    private String imgMain;
    private String imgMini;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCost() {
        return cost;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public String getCustomData() {
        return customData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getImgMain() {
        return imgMain;
    }

    public void setImgMain(String imgMain) {
        this.imgMain = imgMain;
    }

    public String getImgMini() {
        return imgMini;
    }

    public void setImgMini(String imgMini) {
        this.imgMini = imgMini;
    }
}
