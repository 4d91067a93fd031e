/*
 * Carries one centrality message (importance, icon code, timestamp, sender, text and an optional
 * page value) and lets it pass between Android components as a Parcelable. writeToParcel and
 * readFromParcel must handle the six fields in the same order, and CREATOR rebuilds instances
 * through the Parcel constructor. CentralityMessageManager saves these objects to the
 * centrality_message table and loads them back.
 */
package com.zenlavan.db.table;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CentralityMessage implements android.os.Parcelable {

    private String importance;
    private String iconCode;
    private Calendar date;
    private String sender;
    private String message;
    private String messagePage;

    /**
     * Named importance levels for the importance field.
     */
    public static final String IMPORTANCE_LOW = "low";
    public static final String IMPORTANCE_NORMAL = "normal";
    public static final String IMPORTANCE_HIGH = "high";

    public CentralityMessage(String importance, String iconCode, Calendar date,
                             String sender, String message, String messagePage) {
        this.importance = importance;
        this.iconCode = iconCode;
        this.date = date;
        this.sender = sender;
        this.message = message;
        this.messagePage = messagePage;
    }

    /**
     * Called by CREATOR; the fields are filled in the exact order writeToParcel wrote them.
     */
    public CentralityMessage(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.importance);
        dest.writeString(this.iconCode);
        // Parcel has no dedicated Calendar method, so writeValue stores it as a Serializable, and
        // readFromParcel reads it back with readValue and a cast; a null date comes back as null.
        dest.writeValue(this.date);
        dest.writeString(this.sender);
        dest.writeString(this.message);
        dest.writeString(this.messagePage);
    }

    private void readFromParcel(Parcel in) {
        importance = in.readString();
        iconCode = in.readString();
        date = (Calendar) in.readValue(Calendar.class.getClassLoader());
        sender = in.readString();
        message = in.readString();
        messagePage = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<CentralityMessage> CREATOR = new Parcelable.Creator<CentralityMessage>() {
        public CentralityMessage createFromParcel(Parcel in) {
            return new CentralityMessage(in);
        }

        public CentralityMessage[] newArray(int size) {
            return new CentralityMessage[size];
        }
    };

    public String getImportance() {
        return this.importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    public String getIconCode() {
        return this.iconCode;
    }

    public void setIconCode(String iconCode) {
        this.iconCode = iconCode;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public String getSender() {
        return this.sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessagePage() {
        return this.messagePage;
    }

    public void setMessagePage(String messagePage) {
        this.messagePage = messagePage;
    }
}
