/*
 * Carries one material reply parsed from JSON and lets it cross Android component boundaries as a
 * Parcelable. writeToParcel flattens the nested MaterialResponse, and the private Parcel
 * constructor, reached through CREATOR, reads the same values back in the same order. Only the
 * response travels: after a round trip success is false, error is null and error_code is 0.
 */
package callavel.ru.newapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class ApiMaterial implements Parcelable {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public MaterialResponse response;

    @Override
    public boolean equals(Object o) {
        // Two materials are equal when their integer response ids match; both responses must be
        // non-null.
        if (o instanceof ApiMaterial) {
            ApiMaterial material = ((ApiMaterial) o);
            if (this.response.id == material.response.id)
                return true;
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor; adding, removing or
        // moving a field means changing both together, or later values land in the wrong fields.
        dest.writeInt(response.id);
        dest.writeInt(response.pid);
        dest.writeInt(response.uid);
        dest.writeString(response.type);
        dest.writeString(response.src);
        dest.writeString(response.thumb);
        dest.writeString(response.name);
        dest.writeInt(response.w);
        dest.writeInt(response.h);
        // is_object goes as an int, 1 for true and 0 for false, and is read back as true only for
        // 1.
        dest.writeInt(response.is_object ? 1 : 0);
        dest.writeLong(response.created);
        dest.writeInt(response.rating);
    }

    public static final Parcelable.Creator<ApiMaterial> CREATOR = new Parcelable.Creator<ApiMaterial>() {
        public ApiMaterial createFromParcel(Parcel source) {
            return new ApiMaterial(source);
        }

        public ApiMaterial[] newArray(int size) {
            return new ApiMaterial[size];
        }
    };

    private ApiMaterial(Parcel in) {
        response = new MaterialResponse();
        response.id = in.readInt();
        response.pid = in.readInt();
        response.uid = in.readInt();
        response.type = in.readString();
        response.src = in.readString();
        response.thumb = in.readString();
        response.name = in.readString();
        response.w = in.readInt();
        response.h = in.readInt();
        response.is_object = in.readInt() == 1;
        response.created = in.readLong();
        response.rating = in.readInt();
    }

    public static class MaterialResponse {
        @Key
        public int id;
        @Key
        public int pid;
        @Key
        public int uid;
        @Key
        public String type;
        @Key
        public String src;
        @Key
        public String thumb;
        @Key
        public String name;
        @Key
        public int w;
        @Key
        public int h;
        @Key
        public boolean is_object;
        @Key
        public long created;
        @Key
        public int rating;
    }
}
