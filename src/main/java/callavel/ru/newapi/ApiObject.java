/*
 * Represents one object reply parsed from JSON and lets it cross Android component boundaries as a
 * Parcelable. The nested ObjectResponse keeps every value as a string and may carry the latest
 * operation as a LastOperation. writeToParcel writes the response strings in a fixed order and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order, so the two must
 * change together. Only the response and two fields of its last operation travel; success, error
 * and error_code return to their defaults.
 */
package callavel.ru.newapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class ApiObject implements Parcelable {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ApiObject.ObjectResponse response;

    /**
     * Latest operation attached to an object response; only type and created are carried through
     * parcelling.
     */
    public static class LastOperation {
        @Key
        public String type;
        @Key
        public String created;
        @Key
        public String pid;
        @Key
        public String id;
        @Key
        public String description;

        /**
         * Starts type, created, id and description as empty strings, so they read as empty rather
         * than null until set; pid is left null.
         */
        public LastOperation() {
            type = new String();
            created = new String();
            id = new String();
            description = new String();
        }
    }

    public static class ObjectResponse {
        @Key
        public String id;
        @Key
        public String uid;
        @Key
        public String avatar;
        @Key
        public String is_active;
        @Key
        public String vid;
        @Key
        public String is_alive;
        @Key
        public String type;
        @Key
        public String name;
        @Key
        public String genus;
        @Key
        public String species;
        @Key
        public String rating;
        @Key
        public String search_index;
        @Key
        public String need_bio;
        @Key
        public String need_terra;
        @Key
        public String need_bio_date;
        @Key
        public String need_terra_date;
        @Key
        public String on_sale;
        @Key
        public String on_sale_date;
        @Key
        public String price;
        @Key
        public String on_breading;
        @Key
        public String on_breading_date;
        @Key
        public String created;
        @Key
        public String is_liked;
        @Key
        public LastOperation lastOperation;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiObject) {
            ApiObject object = (ApiObject) o;
            // Objects are equal when their response id strings are equal; this response and its
            // id, and the other response, must be non-null.
            if (this.response.id.equals(object.response.id)) return true;
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order on write is the contract with the Parcel constructor: any change here needs
        // the same change there, or values shift into the wrong fields.
        dest.writeString(response.id);
        dest.writeString(response.uid);
        dest.writeString(response.avatar);
        // is_alive is written before is_active, unlike the field declarations, and the constructor
        // reads them in this same order.
        dest.writeString(response.is_alive);
        dest.writeString(response.is_active);
        dest.writeString(response.vid);
        dest.writeString(response.type);
        dest.writeString(response.name);
        dest.writeString(response.genus);
        dest.writeString(response.species);
        dest.writeString(response.rating);
        dest.writeString(response.created);
        dest.writeString(response.search_index);
        dest.writeString(response.need_bio);
        dest.writeString(response.need_terra);
        dest.writeString(response.need_bio_date);
        dest.writeString(response.need_terra_date);
        dest.writeString(response.on_sale);
        dest.writeString(response.on_sale_date);
        dest.writeString(response.price);
        dest.writeString(response.on_breading);
        dest.writeString(response.on_breading_date);
        dest.writeString(response.is_liked);

        // A missing last operation is replaced, on this object itself, by an empty one, so the two
        // writes below send empty strings rather than dereferencing null. Calling writeToParcel
        // therefore changes response.lastOperation from null to a non-null value.
        if (response.lastOperation == null) response.lastOperation = new LastOperation();

        // Only type and created of the last operation are written; its id, pid and description are
        // not.
        dest.writeString(response.lastOperation.type);
        dest.writeString(response.lastOperation.created);
    }

    /**
     * Android's entry point for rebuilding ApiObject instances from a Parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<ApiObject> CREATOR = new Parcelable.Creator<ApiObject>() {

        @Override
        public ApiObject createFromParcel(Parcel source) {
            return new ApiObject(source);
        }

        @Override
        public ApiObject[] newArray(int size) {
            return new ApiObject[size];
        }
    };

    /**
     * Leaves response null; a caller must set it before equals, toString or writeToParcel is used.
     */
    public ApiObject() {
    }

    public ApiObject(Parcel source) {
        response = new ObjectResponse();
        // After a round trip lastOperation is never null: type and created come from the parcel,
        // id and description stay empty, and pid stays null.
        response.lastOperation = new LastOperation();
        response.id = source.readString();
        response.uid = source.readString();
        response.avatar = source.readString();
        response.is_alive = source.readString();
        response.is_active = source.readString();
        response.vid = source.readString();
        response.type = source.readString();
        response.name = source.readString();
        response.genus = source.readString();
        response.species = source.readString();
        response.rating = source.readString();
        response.created = source.readString();
        response.search_index = source.readString();
        response.need_bio = source.readString();
        response.need_terra = source.readString();
        response.need_bio_date = source.readString();
        response.need_terra_date = source.readString();
        response.on_sale = source.readString();
        response.on_sale_date = source.readString();
        response.price = source.readString();
        response.on_breading = source.readString();
        response.on_breading_date = source.readString();
        response.is_liked = source.readString();
        // The last two strings belong to the last operation, matching the final two writes in
        // writeToParcel.
        response.lastOperation.type = source.readString();
        response.lastOperation.created = source.readString();
    }

    @Override
    public String toString() {
        // response and response.lastOperation must both be non-null; lastOperation is null unless
        // it was set by parsing, by the Parcel constructor or by writeToParcel.
        return "name: " + response.name
                + " id: " + response.id
                + " uid: " + response.uid
                + " avatar: " + response.avatar
                + " is_active: " + response.is_active
                + " vid: " + response.vid
                + " is_alive: " + response.is_alive
                + " type: " + response.type
                + " genus: " + response.genus
                + " species: " + response.species
                + " created: " + response.created
                + " search_index: " + response.search_index
                + " rating: " + response.rating
                + " need_bio: " + response.need_bio
                + " need_terra: " + response.need_terra
                + " need_bio_date: " + response.need_bio_date
                + " need_terra_date: " + response.need_terra_date
                + " on_sale: " + response.on_sale
                + " on_sale_date: " + response.on_sale_date
                + " price: " + response.price
                + " on_breading: " + response.on_breading
                + " on_breading_date: " + response.on_breading_date
                + " is_liked: " + response.is_liked
                + " lastOperation_type: " + response.lastOperation.type
                + " lastOperation_created: " + response.lastOperation.created;
    }
}
