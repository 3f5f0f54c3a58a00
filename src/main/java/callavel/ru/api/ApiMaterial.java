/*
 * Describes one material item: its ids, type, source and thumbnail, name, width and height, object
 * flag, creation time and rating. It can be passed between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle fields in the same order and with
 * the same types, because the parcel carries no field names.
 */
package callavel.ru.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiMaterial implements Parcelable {
    public int id;
    public int pid;
    public int uid;
    public String type;
    public String src;
    public String thumb;
    public String name;
    public int w;
    public int h;
    public boolean is_object;
    public long created;
    public int rating;

    @Override
    public boolean equals(Object obj) {
        // Two materials are equal when their int ids match, whatever their other fields hold.
        if (obj instanceof ApiMaterial) {
            ApiMaterial material = (ApiMaterial) obj;
            if (this.id == material.id) {
                return true;
            }

        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.pid);
        dest.writeInt(this.uid);
        dest.writeString(this.type);
        dest.writeString(this.src);
        dest.writeString(this.thumb);
        dest.writeString(this.name);
        dest.writeInt(this.w);
        dest.writeInt(this.h);
        // The flag travels as 1 or 0 and is read back as true only when the value is 1.
        dest.writeInt(this.is_object ? 1 : 0);
        dest.writeLong(this.created);
        dest.writeInt(this.rating);
    }

    /**
     * Android uses this to rebuild a material from a parcel, through the private constructor
     * below.
     */
    public static final Creator<ApiMaterial> CREATOR = new Creator<ApiMaterial>() {
        @Override
        public ApiMaterial createFromParcel(Parcel source) {
            return new ApiMaterial(source);
        }

        @Override
        public ApiMaterial[] newArray(int size) {
            return new ApiMaterial[size];
        }
    };

    /**
     * Reached only through CREATOR, and reads fields in exactly the order writeToParcel wrote
     * them.
     */
    private ApiMaterial(Parcel in) {
        this.id = in.readInt();
        this.pid = in.readInt();
        this.uid = in.readInt();
        this.type = in.readString();
        this.src = in.readString();
        this.thumb = in.readString();
        this.name = in.readString();
        this.w = in.readInt();
        this.h = in.readInt();
        this.is_object = in.readInt() == 1;
        this.created = in.readLong();
        this.rating = in.readInt();
    }
}
