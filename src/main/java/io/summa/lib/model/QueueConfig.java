/*
 * Pairs a queue name, read from the JSON key queuename, with an extension string; UserConfig holds
 * these as an array under its queue key.
 */
package io.summa.lib.model;

import com.google.gson.annotations.SerializedName;

public class QueueConfig {
    @SerializedName("queuename")
    private String queue;
    @SerializedName("extension")
    private String extension;

    public QueueConfig() {}

    public String getQueue() {
        return queue;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return "QueueConfig{" +
                "mQueue='" + queue + '\'' +
                ", mExtension=" + extension +
                '}';
    }
}
