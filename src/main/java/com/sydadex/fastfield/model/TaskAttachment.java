/*
 * Describes one form field attached to a task: its key, name, type, subform instance, whether it
 * is attached, and the paths of its photos. The photo list starts empty and grows through
 * addPhotoPath, and getPhotoCount reports its size. writeToParcel and the Parcel constructor carry
 * every field in the same order, storing the field type as its enum ordinal.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydadex.fastfield.enums.FieldType;

import java.util.ArrayList;
import java.util.List;

public class TaskAttachment implements Parcelable {

    private String fieldKey;
    private String fieldName;
    private FieldType fieldType;
    private String subFormInstanceGuid;
    private boolean attached;
    /**
     * Starts as an empty list, so getPhotoCount and addPhotoPath work on a new instance without
     * any setup.
     */
    private List<String> photoPaths = new ArrayList<>();
    
    public TaskAttachment() {
    }
    
    public String getFieldKey() {
        return fieldKey;
    }
    
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
    
    public String getFieldName() {
        return fieldName;
    }
    
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    
    public boolean isAttached() {
        return attached;
    }
    
    public void setAttached(boolean attached) {
        this.attached = attached;
    }
    
    public FieldType getFieldType() {
        return fieldType;
    }
    
    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }
    
    /**
     * Counts the entries in the current photo list, including duplicates.
     */
    public int getPhotoCount() {
        return photoPaths.size();
    }
    
    /**
     * Returns the live list, so changes made by a caller show up in getPhotoCount.
     */
    public List<String> getPhotoPaths() {
        return photoPaths;
    }
    
    public void setPhotoPaths(List<String> photoPaths) {
        this.photoPaths = photoPaths;
    }
    
    public void addPhotoPath(String photoPath) {
        this.photoPaths.add(photoPath);
    }
    
    public String getSubFormInstanceGuid() {
        return subFormInstanceGuid;
    }
    
    public void setSubFormInstanceGuid(String subFormInstanceGuid) {
        this.subFormInstanceGuid = subFormInstanceGuid;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: fieldKey, fieldName, fieldType,
        // subFormInstanceGuid, attached, photoPaths.
        dest.writeString(this.fieldKey);
        dest.writeString(this.fieldName);
        // -1 marks a null type, and any other value is the enum ordinal. For example, the third
        // FieldType constant is written as 2 and read back as FieldType.values()[2]. This only
        // works if the enum order is the same when reading as when writing.
        dest.writeInt(this.fieldType == null ? -1 : this.fieldType.ordinal());
        dest.writeString(this.subFormInstanceGuid);
        // The boolean is stored as a byte. The reader treats any nonzero byte as true.
        dest.writeByte(this.attached ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.photoPaths);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. The photo list is replaced by a
     * new list from the Parcel.
     */
    protected TaskAttachment(Parcel in) {
        this.fieldKey = in.readString();
        this.fieldName = in.readString();
        int tmpFieldType = in.readInt();
        this.fieldType = tmpFieldType == -1 ? null : FieldType.values()[tmpFieldType];
        this.subFormInstanceGuid = in.readString();
        this.attached = in.readByte() != 0;
        this.photoPaths = in.createStringArrayList();
    }

    /**
     * Android uses this factory to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<TaskAttachment> CREATOR = new Creator<TaskAttachment>() {
        @Override
        public TaskAttachment createFromParcel(Parcel source) {
            return new TaskAttachment(source);
        }

        @Override
        public TaskAttachment[] newArray(int size) {
            return new TaskAttachment[size];
        }
    };
}
