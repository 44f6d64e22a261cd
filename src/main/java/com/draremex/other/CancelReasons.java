/*
 * Holds cancellation reasons built from a String[][] of rows, where each non-empty row becomes a
 * Reason with its text and wait and accept flags. The list travels between Android components as a
 * Parcelable. Callers use isCancelReasonsAvailable or isCancelReasonsVisible to show or hide the
 * reason choice. The outer class parcels only the list, and each Reason writes its text and two
 * flags in the order its parcel constructor reads them.
 */
package com.draremex.other;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CancelReasons implements Parcelable {

    private List<Reason> mReasons = new ArrayList<>();

    public CancelReasons() {}

    private CancelReasons(Parcel in){

        // Read back with Reason.CREATOR, matching writeTypedList in writeToParcel.
        mReasons = in.createTypedArrayList(Reason.CREATOR);
    }

    /**
     * Null or empty input gives an empty list; rows of length 0 are skipped.
     */
    public CancelReasons(String[][] val){

        if (val != null && val.length > 0) {

            for (String[] anObj : val) {

                if (anObj.length > 0) mReasons.add(new Reason(anObj));
            }
        }
    }

    public List<Reason> getReasons(){

        // Returns the live list, so changes made by the caller affect this object.
        return mReasons;
    }

    public boolean isCancelReasonsAvailable(){

        return !mReasons.isEmpty();
    }

    public int isCancelReasonsVisible(){

        // Maps availability to a View constant; GONE rather than INVISIBLE, so an empty list takes
        // no layout space.
        return isCancelReasonsAvailable()?View.VISIBLE : View.GONE;
    }

    @Override
    public String toString() {

        if (mReasons.isEmpty()) return "No any reason, or i do not found it.";

        StringBuilder builder = new StringBuilder("Reasons:\n");
        int i = 1;

        for (Reason reason: mReasons) {

            // Produces lines such as "      1. 'text' [accept - true, wait - false]", numbered
            // from 1.
            builder.append(String.format("      %s. '%s' [accept - %s, wait - %s]", i++, reason.sReason, reason.sIsOnAccept, reason.sIsOnWait));
            builder.append("\n");
        }

        return builder.toString();
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeTypedList(mReasons);
    }

    public static final Creator<CancelReasons> CREATOR = new Creator<CancelReasons>() {

        @Override
        public CancelReasons createFromParcel(Parcel in) {

            return new CancelReasons(in);
        }

        @Override
        public CancelReasons[] newArray(int size) {

            return new CancelReasons[size];
        }
    };

    public static class Reason implements Parcelable {

        private String sReason = "";
        private boolean sIsOnAccept = false;
        private boolean sIsOnWait = false;

        // Parcelable
        Reason(Parcel in){

            sReason = in.readString();
            // The flags were written as bytes 1 or 0, accept before wait; reading them in another
            // order would swap them.
            sIsOnAccept = in.readByte() != 0;
            sIsOnWait = in.readByte() != 0;
        }

        // value[0] - reason, value[1] - flag for waiting, value[2] - flag for accept ("f" means true)
        Reason(String[] value){

            sReason = value[0];
            sIsOnWait = value[1].equalsIgnoreCase("f");
            sIsOnAccept = value[2].equalsIgnoreCase("f");
        }

        public String getReason(){
            return sReason;
        }

        public boolean isOnAccept(){
            return sIsOnAccept;
        }

        public boolean isOnWait(){
            return sIsOnWait;
        }

        @Override
        public String toString() {

            return String.format("Reason: %s state on accept - %s, on wait - %s.", sReason, sIsOnAccept, sIsOnWait);
        }

        // Parcelable
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The write order must match Reason(Parcel): text, then the accept flag, then the wait
            // flag.
            dest.writeString(sReason);
            dest.writeByte((byte) (sIsOnAccept ? 1 : 0));
            dest.writeByte((byte) (sIsOnWait ? 1 : 0));
        }

        public static final Creator<Reason> CREATOR = new Creator<Reason>() {

            @Override
            public Reason createFromParcel(Parcel in) {

                return new Reason(in);
            }

            @Override
            public Reason[] newArray(int size) {

                return new Reason[size];
            }
        };
    }
}
