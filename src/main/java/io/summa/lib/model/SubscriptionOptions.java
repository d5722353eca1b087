/*
 * Holds one key and value pair of strings that Gson reads from JSON; UserConfig receives an array
 * of these under subscription_options, and with no setters outside code can only read them.
 */
package io.summa.lib.model;

import com.google.gson.annotations.SerializedName;

public class SubscriptionOptions {
    @SerializedName("key")
    private String key;
    @SerializedName("value")
    private String value;

    public SubscriptionOptions() {}

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SubscriptionOptions{" +
                "mKey='" + key + '\'' +
                ", mValue='" + value + '\'' +
                '}';
    }
}
