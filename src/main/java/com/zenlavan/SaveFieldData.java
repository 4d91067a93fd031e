/*
 * Carries one saved field value between Android components as a Parcelable. It holds an id, a text
 * value, a long value and an enabled flag, and optionally multi-select flags with their item
 * labels and a list of child form ids. Each constructor fills only the fields its kind of field
 * uses and leaves the rest null or zero. writeToParcel and the Parcel constructor must keep the
 * same order: id, value, picture, signature, valueLong, enabled byte, child id count and array,
 * selection count and byte array, then the item strings.
 */
package com.zenlavan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveFieldData implements Parcelable {

    private long id;

    private String value;

    private String picture;

    private String signature;

    private long valueLong;

    private boolean[] selectedMS;

    private List<String> itemsString;

    private byte[] byteArray;

    private boolean enabled;

    /**
     * Not written to the parcel, so an unparceled instance always starts with an empty list here.
     */
    private ArrayList<SaveFieldData> listFields = new ArrayList<>();

    private List<Long> formsChildIds;


    public SaveFieldData(long id, String value, long valueLong, boolean enabled){
        this.id = id;
        this.value = value;
        this.valueLong = valueLong;
        this.enabled = enabled;
    }

    public SaveFieldData(long id, String value, String signature, boolean enabled){
        this.id = id;
        this.value = value;
        this.enabled = enabled;
    }

    public SaveFieldData(long id, String value, boolean enabled){
        this.id = id;
        this.value = value;
        this.enabled = enabled;
    }

    public SaveFieldData(long id, String value, boolean[] selectedMS, List<String> itemsString, boolean enabled){

        this.id = id;
        this.value = value;
        this.selectedMS = selectedMS;
        this.itemsString = itemsString;
        this.enabled = enabled;

    }

    public SaveFieldData(long id, List<Long> formsChildIds){

        this.id = id;
        this.formsChildIds = formsChildIds;

    }


    public long getId(){
        return id;
    }

    public String getValue(){
        return value;
    }

    public String getPicture(){ return picture; }

    public String getSignature(){ return signature; }

    public long getValueLong(){
        return valueLong;
    }

    public boolean[] getSelectedMS(){
        return selectedMS;
    }

    public List<String> getItemsString(){
        return itemsString;
    }

    public boolean isEnable(){ return enabled; }

    public ArrayList<SaveFieldData> getListFields(){ return listFields; }

    public  List<Long> getFormChildIds(){ return formsChildIds; }

    protected SaveFieldData(Parcel in) {

        id = in.readLong();
        value = in.readString();
        picture = in.readString();
        signature = in.readString();
        valueLong = in.readLong();
        enabled = in.readByte() != 0;
        // A zero count stands for both a null and an empty list, so formsChildIds stays null after
        // reading either.
        int formChidCount = in.readInt();
        if(formChidCount != 0) {
            long[] formsArray = new long[formChidCount];
            in.readLongArray(formsArray);
            formsChildIds = new ArrayList<>();
            for (int i = 0; i < formChidCount; i++){
                formsChildIds.add(formsArray[i]);
            }
        }

        // The same count sizes both the selection bytes and the item strings, so the read lines up
        // with writeToParcel only when itemsString has as many entries as selectedMS. When the
        // count is zero, neither array is read.
        int count = in.readInt();
        if(count != 0) {
            byteArray = new byte[count];
            in.readByteArray(byteArray);
            // Any nonzero byte reads back as true, matching the 1 or 0 written for each flag.
            selectedMS = new boolean[byteArray.length];
            for (int i = 0; i < byteArray.length; i++)
                selectedMS[i] = byteArray[i] != 0;


            String[] strings = new String[count];
            in.readStringArray(strings);
            // Arrays.asList returns a fixed-size list backed by the array, so calling add or
            // remove on itemsString after unparceling throws UnsupportedOperationException.
            itemsString = Arrays.asList(strings);


        }



    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(value);
        dest.writeString(picture);
        dest.writeString(signature);
        dest.writeLong(valueLong);
        dest.writeByte((byte) (enabled ? 1 : 0));
        // An empty list is written exactly like null: a zero count and no array.
        if(formsChildIds != null && formsChildIds.size() > 0) {
            dest.writeInt(formsChildIds.size());
            long[] formsChildIdsList = new long[formsChildIds.size()];
            for(int i = 0; i < formsChildIds.size(); i++ ) {
                formsChildIdsList[i] = formsChildIds.get(i);
            }
            dest.writeLongArray(formsChildIdsList);
        }else{
            dest.writeInt(0);
        }
        // A non-null but empty selectedMS writes count 0 and no bytes, which the reader turns back
        // into null.
        if(selectedMS != null) {
            dest.writeInt(selectedMS.length);
            if (selectedMS.length > 0) {
                byte[] tempArray = new byte[selectedMS.length];
                for (int i = 0; i < selectedMS.length; i++)
                    tempArray[i] = (byte) (selectedMS[i] ? 1 : 0);
                dest.writeByteArray(tempArray);
            }
        }else{
            dest.writeInt(0);
        }

        // Strings are written only when the list is non-empty, and the reader reads them only when
        // the selection count was nonzero.
        if(itemsString != null && itemsString.size() > 0) {
            dest.writeStringArray(itemsString.toArray(new String[itemsString.size()]));
        }
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator<SaveFieldData> CREATOR = new Creator<SaveFieldData>() {
        @Override
        public SaveFieldData createFromParcel(Parcel in) {
            return new SaveFieldData(in);
        }

        @Override
        public SaveFieldData[] newArray(int size) {
            return new SaveFieldData[size];
        }
    };


}
