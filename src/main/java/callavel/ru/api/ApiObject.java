/*
 * Describes one object record with its owner, avatar, genus and species, rating, need, sale and
 * breeding flags with their dates, price and like flag, plus a nested summary of its latest
 * operation. Every field is a string. As a Parcelable, writeToParcel and the Parcel constructor
 * must keep the same field order. Only the type and created parts of lastOperation travel through
 * the parcel.
 */
package callavel.ru.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiObject implements Parcelable {
    public String id;
    public String uid;
    public String avatar;
    public String is_alive;
    public String is_active;
    public String vid;
    public String type;
    public String name;
    public String genus;
    public String species;
    public String rating;
    public String created;
    public String search_index;
    public String need_bio;
    public String need_terra;
    public String need_bio_date;
    public String need_terra_date;
    public String on_sale;
    public String on_sale_date;
    public String price;
    public String on_breading;
    public String on_breading_date;
    public String is_liked;
    /**
     * This initializer runs before any constructor body, so lastOperation is non-null right after
     * construction.
     */
    public LastOperation lastOperation = new LastOperation();

    /**
     * type, created, id and description start as empty strings, while pid starts as null.
     */
    public static class LastOperation {
        public String type = new String();
        public String created = new String();
        public String id = new String();
        public String pid;
        public String description = new String();
    }

    public ApiObject() {
        if(lastOperation == null) {
            lastOperation = new LastOperation();
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them, so a change to either must be mirrored
     * in the other.
     */
    public ApiObject(Parcel in) {
        if(lastOperation == null) {
            lastOperation = new LastOperation();
        }

        this.id = in.readString();
        this.uid = in.readString();
        this.avatar = in.readString();
        this.is_alive = in.readString();
        this.is_active = in.readString();
        this.vid = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.genus = in.readString();
        this.species = in.readString();
        this.rating = in.readString();
        this.created = in.readString();
        this.search_index = in.readString();
        this.need_bio = in.readString();
        this.need_terra = in.readString();
        this.need_bio_date = in.readString();
        this.need_terra_date = in.readString();
        this.on_sale = in.readString();
        this.on_sale_date = in.readString();
        this.price = in.readString();
        this.on_breading = in.readString();
        this.on_breading_date = in.readString();
        this.is_liked = in.readString();
        // Only type and created are restored. id and description keep their empty initial values,
        // and pid stays null.
        this.lastOperation.type = in.readString();
        this.lastOperation.created = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ApiObject) {
            ApiObject object = (ApiObject) obj;
            if (this.id.equals(object.id)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Reads lastOperation.type and lastOperation.created directly, so lastOperation must be
     * non-null here.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("name: ").append(name).append(" id: ").append(id).append(" uid: ").append(uid).append(" avatar: ").append(avatar).append(" is_active: ").append(is_active).append(" vid: ").append(vid)
                .append(" is_alive: ").append(is_alive).append(" type: ").append(type).append(" genus: ")
                .append(genus).append(" species: ").append(species).append(" created: ").append(created).append(" search_index: ").append(search_index).append(" rating: ")
                .append(rating).append(" need_bio: ").append(need_bio).append(" need_terra: ").append(need_terra)
                .append(" need_bio_date: ").append(need_bio_date).append(" need_terra_date: ").append(need_terra_date)
                .append(" on_sale: ").append(on_sale).append(" on_sale_date: ").append(on_sale_date).append(" price: ").append(price)
                .append(" on_breading: ").append(on_breading).append(" on_breading_date: ").append(on_breading_date)
                .append(" is_liked: ").append(is_liked).append(" lastOperation_type: ").append(lastOperation.type)
                .append(" lastOperation_created: ").append(lastOperation.created);


        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.uid);
        dest.writeString(this.avatar);
        dest.writeString(this.is_alive);
        dest.writeString(this.is_active);
        dest.writeString(this.vid);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.genus);
        dest.writeString(this.species);
        dest.writeString(this.rating);
        dest.writeString(this.created);
        dest.writeString(this.search_index);
        dest.writeString(this.need_bio);
        dest.writeString(this.need_terra);
        dest.writeString(this.need_bio_date);
        dest.writeString(this.need_terra_date);
        dest.writeString(this.on_sale);
        dest.writeString(this.on_sale_date);
        dest.writeString(this.price);
        dest.writeString(this.on_breading);
        dest.writeString(this.on_breading_date);
        dest.writeString(this.is_liked);
        // Makes sure the two lastOperation reads below cannot fail if the field was set to null
        // after construction.
        if(lastOperation == null) {
            lastOperation = new LastOperation();
        }
        dest.writeString(this.lastOperation.type);
        dest.writeString(this.lastOperation.created);
    }

    /**
     * Android uses this to rebuild objects from a parcel, through the Parcel constructor.
     */
    public static final Creator<ApiObject> CREATOR = new Creator<ApiObject>() {
        public ApiObject createFromParcel(Parcel source) {return new ApiObject(source);}
        public ApiObject[] newArray(int size) {return new ApiObject[size];}
    };
}
