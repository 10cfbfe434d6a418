package ua.com.brivemex.earnmoney.pojo;

/**
 * The server's envelope: the answer sits under "data".
 */
public class DataResponse<T> {

    private T data;

    public T getData() {
        return data;
    }
}
