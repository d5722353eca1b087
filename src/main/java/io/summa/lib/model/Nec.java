/*
 * Holds one telephony settings record that Gson reads from JSON keys such as pbx_forward_on and
 * pbx_dnd_off, exposed only through getters because no setters exist. UserConfig receives these
 * records as an array under its nec key.
 */
package io.summa.lib.model;

import com.google.gson.annotations.SerializedName;

public class Nec {
    @SerializedName("pbx_forward_on")
    private String pbxForwardOn;
    @SerializedName("pbx_forward_off")
    private String pbxForwardOff;
    @SerializedName("pbx_dnd_on")
    private String pbxDndOn;
    @SerializedName("pbx_dnd_off")
    private String pbxDndOff;
    /**
     * A missing numeric key leaves voicemail or phoneType at 0 and a missing string key leaves
     * null, and toString prints them as 0 and null.
     */
    @SerializedName("voicemail")
    private int voicemail;
    @SerializedName("pbx_type")
    private String pbxType;
    @SerializedName("phone_type")
    private int phoneType;

    public Nec() {}

    public String getPbxForwardOn() {
        return pbxForwardOn;
    }

    public String getPbxForwardOff() {
        return pbxForwardOff;
    }

    public String getPbxDndOn() {
        return pbxDndOn;
    }

    public String getPbxDndOff() {
        return pbxDndOff;
    }

    public int getVoicemail() {
        return voicemail;
    }

    public String getPbxType() {
        return pbxType;
    }

    public int getPhoneType() {
        return phoneType;
    }

    @Override
    public String toString() {
        // String values are printed inside single quotes and the two ints bare, under labels with
        // an m prefix that differ from the field names.
        return "Nec{" +
                "mPbxForwardOn='" + pbxForwardOn + '\'' +
                ", mPbxForwardOff='" + pbxForwardOff + '\'' +
                ", mPbxDndOn='" + pbxDndOn + '\'' +
                ", mPbxDndOff='" + pbxDndOff + '\'' +
                ", mVoicemail=" + voicemail +
                ", mPbxType='" + pbxType + '\'' +
                ", mPhoneType=" + phoneType +
                '}';
    }
}
