/*
 * Holds one call log entry as four strings that Gson fills from the JSON keys source, destination,
 * datetime and duration, with setters for building or changing an entry in code.
 */
package io.summa.lib.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CallLogItem {
    @SerializedName("source") @Expose
    private String source;
    @SerializedName("destination") @Expose
    private String destination;
    /**
     * The JSON key is datetime while the field and its accessors say timestamp; the text is kept
     * exactly as received and is not parsed into a date.
     */
    @SerializedName("datetime") @Expose
    private String timestamp;
    @SerializedName("duration") @Expose
    private String duration;

    public CallLogItem(){}

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
