/*
 * Turns the list of news items in an ApiNewsArray into rows for an Android list. getItemViewType
 * reads each item's action_object and action_type strings and maps them to one of the integer type
 * constants. getView then passes that type to the inner NewsViewBuilder, which inflates a layout
 * (or reuses the recycled row) and returns the matching view holder. getView fills the holder from
 * objects it looks up by id in the same array, and wires the user photo to open that user's
 * profile. The constructor must supply the array and a Context that is a MainActivity, because
 * every row's click handler casts the context to it.
 */
package callavel.ru.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.adapters.viewholders.BaseViewHolder;
import callavel.ru.adapters.viewholders.ObjectAddEquipViewHolder;
import callavel.ru.adapters.viewholders.ObjectMaterialViewHolder;
import callavel.ru.adapters.viewholders.ObjectViewHolder;
import callavel.ru.adapters.viewholders.UserAddObjViewHolder;
import callavel.ru.adapters.viewholders.UserRateViewHolder;
import callavel.ru.api.ApiMaterial;
import callavel.ru.api.ApiMaterialComment;
import callavel.ru.api.ApiNew;
import callavel.ru.api.ApiNewsArray;
import callavel.ru.api.ApiObject;
import callavel.ru.api.ApiObjectAction;
import callavel.ru.api.ApiObjectOverview;
import callavel.ru.api.ApiProfile;
import callavel.ru.fragments.ProfileFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Адаптер, заполняющий новости
 *
 */
public class NewsAdapter extends BaseNewsAdapter {
    /**
     * Used to inflate layouts, read string resources and, in the click handlers, cast to
     * MainActivity to switch fragments. It stays null when the empty constructor is used.
     */
    private Context mContext; // Контекст активити

    /**
     * The object-action view types run from 1 to 15, and 4 is not used. getViewTypeCount relies on
     * every returned type being below INFO_LIKE + 1.
     */
    public static final int OBJECT_OPERATION = 1;
    public static final int OBJECT_STATUSCHANGE = 2;
    public static final int OBJECT_LIKE = 3;
    public static final int OBJECT_COMMENT = 5;
    public static final int OBJECT_ADDOVERVIEW = 6;
    public static final int OBJECT_ADDCARE = 7;
    public static final int OBJECT_SOLD = 8;
    public static final int OBJECT_EDITOVERVIEW = 9;
    public static final int OBJECT_EDITCARE = 10;
    public static final int OBJECT_EDITPROFILE = 11;
    public static final int OBJECT_AVATAR = 12;
    public static final int OBJECT_INFO = 13;
    public static final int OBJECT_ADDEQUIPMENT = 14;
    public static final int OBJECT_DELETEEQUIPMENT = 15;

    /**
     * The user-action view types continue from 16 to 31, and 24 is skipped. Names such as "avatar"
     * or "comment" appear under both object and user because the same action_type string is mapped
     * differently depending on action_object.
     */
    public static final int USER_ADDOBJECT = 16;
    public static final int USER_ADMINMESSAGE = 17;
    public static final int USER_AVATAR = 18;
    public static final int USER_CATEGORY = 19;
    public static final int USER_COMMENT = 20;
    public static final int USER_EDITPROFILE = 21;
    public static final int USER_FOLLOW = 22;
    public static final int USER_UNFOLLOW = 23;
    public static final int USER_INFO = 25;
    public static final int USER_LIKE = 26;
    public static final int USER_MONEYREQUEST = 27;
    public static final int USER_PPSITEDONATE = 28;
    public static final int USER_RATE = 29;
    public static final int USER_SEARCH = 30;
    public static final int USER_WRITEPM = 31;

    /**
     * The types for actions on materials ("info") are the two highest constants. INFO_LIKE
     * therefore sets the upper bound used by getViewTypeCount.
     */
    public static final int INFO_COMMENT = 32;
    public static final int INFO_LIKE = 33;

    // Поиск пользователя по id в массиве новостей
    private ApiProfile findUserById(int id) {
        // Linear scan over the users array that came with the news. It returns the first profile
        // whose numeric id matches and null when none does. getView dereferences the result
        // directly, so every uid or pid it looks up must be present in this array.
        for (ApiProfile user : mNewsList.users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    // Поиск комментария к материалу по id
    private ApiMaterialComment findMaterialCommentById(String id) {
        // Compares string ids with equals, so the lookup is case-sensitive and fails with an
        // exception if any stored comment has a null id. Nothing in the shown getView calls this
        // lookup.
        for (ApiMaterialComment comment : mNewsList.info_comments) {
            if (comment.id.equals(id)) {
                return comment;
            }
        }
        return null;
    }

    // Поиск обзора объекта по id
    private ApiObjectOverview findOverviewById(String id) {
        // Used by the add-overview row with the item's action_id. The first match wins if ids
        // repeat, and the result is null if there is no match.
        for (ApiObjectOverview overview : mNewsList.overviews) {
            if (overview.id.equals(id)) {
                return overview;
            }
        }
        return null;
    }

    // Поиск материала по id
    private ApiMaterial findMaterialById(int id) {
        // Material ids are ints here, so callers first parse the item's string ids with
        // Integer.valueOf. A non-numeric id throws NumberFormatException before the scan starts.
        for (ApiMaterial material : mNewsList.infos) {
            if (material.id == id) {
                return material;
            }
        }
        return null;
    }

    // Поиск действия с объектом по id
    private ApiObjectAction findOperationById(String id) {
        // Finds the operation record referenced by an operation news item's action_id. The
        // record's own pid then leads to the object, rather than the news item's pid.
        for (ApiObjectAction operation : mNewsList.operations) {
            if (operation.id.equals(id)) {
                return operation;
            }
        }
        return null;
    }

    // Поиск объекта по id
    private ApiObject findObjectById(String id) {
        // Shared by most row types: it resolves pid for the object acted on, and action_id for an
        // added object or equipment. The search is a case-sensitive string match that returns null
        // when nothing matches.
        for (ApiObject object : mNewsList.objects) {
            if (object.id.equals(id)) {
                return object;
            }
        }
        return null;
    }

    // Пустой конструктор
    public NewsAdapter() {

    }

    /**
     * Конструктор
     * @param context - контекст активити
     * @param new_news - массив новостей
     */
	public NewsAdapter(Context context, ApiNewsArray new_news){
        // The adapter keeps this reference rather than a copy, so later changes to the array show
        // up the next time the list redraws.
        this.mNewsList = new_news;
        this.mContext = context;
	}
	@Override
	public int getCount() {
		// The row count is the size of the news list only. The users, objects, materials and other
		// arrays serve purely as lookup tables for those rows.
		return mNewsList.news.size();
	}

	@Override
	public Object getItem(int position) {
		return mNewsList.news.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is not stable when items are inserted or removed.
		return position;
	}

    @Override
    public int getItemViewType(int position) {
        // The view type comes from two strings. action_object selects the group, and action_type
        // selects the row within it. For example, action_object "user" with action_type "rate"
        // gives USER_RATE (29), while "object" with "rate" matches nothing and falls through to
        // the base class.
        ApiNew newsItem = mNewsList.news.get(position);
        String action_type = newsItem.action_type;

        // Если действие производится с объектом
        if(newsItem.action_object.equalsIgnoreCase("object")){

            // Matching ignores case, so "Operation" and "OPERATION" both give OBJECT_OPERATION.
            // The first matching test returns, so the order of these checks only matters if two
            // strings could be equal ignoring case.
            if (action_type.equalsIgnoreCase("operation")) {
                return OBJECT_OPERATION;
            }

            if (action_type.equalsIgnoreCase("status_change")) {
                return OBJECT_STATUSCHANGE;
            }

            if (action_type.equalsIgnoreCase("like")) {
                return OBJECT_LIKE;
            }

            if (action_type.equalsIgnoreCase("edit_profile")) {
                return OBJECT_EDITPROFILE;
            }

            if (action_type.equalsIgnoreCase("edit_care")) {
                return OBJECT_EDITCARE;
            }

            if (action_type.equalsIgnoreCase("edit_overview")) {
                return OBJECT_EDITOVERVIEW;
            }

            if (action_type.equalsIgnoreCase("comment")) {
                return OBJECT_COMMENT;
            }

            if (action_type.equalsIgnoreCase("add_overview")) {
                return OBJECT_ADDOVERVIEW;
            }

            if (action_type.equalsIgnoreCase("add_care")) {
                return OBJECT_ADDCARE;
            }

            if (action_type.equalsIgnoreCase("sold")) {
                return OBJECT_SOLD;
            }

            if(action_type.equalsIgnoreCase("avatar")){
                return OBJECT_AVATAR;
            }

            if(action_type.equalsIgnoreCase("info")){
                return OBJECT_INFO;
            }

            if(action_type.equalsIgnoreCase("add_equipment")){
                return OBJECT_ADDEQUIPMENT;
            }

            if(action_type.equalsIgnoreCase("delete_equipment")){
                return OBJECT_DELETEEQUIPMENT;
            }

        }

        // Если действие производится с юзером
        if(newsItem.action_object.equalsIgnoreCase("user")){

            if(action_type.equalsIgnoreCase("add_object")){
                return USER_ADDOBJECT;
            }

            if(action_type.equalsIgnoreCase("admin_message")){
                return USER_ADMINMESSAGE;
            }

            if(action_type.equalsIgnoreCase("avatar")){
                return USER_AVATAR;
            }

            if(action_type.equalsIgnoreCase("category")){
                return USER_CATEGORY;
            }

            if(action_type.equalsIgnoreCase("comment")){
                return USER_COMMENT;
            }

            if(action_type.equalsIgnoreCase("edit_profile")){
                return USER_EDITPROFILE;
            }

            if(action_type.equalsIgnoreCase("follow")){
                return USER_FOLLOW;
            }

            if(action_type.equalsIgnoreCase("unfollow")){
                return USER_UNFOLLOW;
            }

            if(action_type.equalsIgnoreCase("info")){
                return USER_INFO;
            }

            if(action_type.equalsIgnoreCase("like")){
                return USER_LIKE;
            }

            if(action_type.equalsIgnoreCase("money_request")){
                return USER_MONEYREQUEST;
            }

            if(action_type.equalsIgnoreCase("pp_site_donate")){
                return USER_PPSITEDONATE;
            }

            if(action_type.equalsIgnoreCase("rate")){
                return USER_RATE;
            }

            if(action_type.equalsIgnoreCase("search")){
                return USER_SEARCH;
            }

            if(action_type.equalsIgnoreCase("write_pm")){
                return USER_WRITEPM;
            }

        }

        // Material ("info") items support only comment and like. Any other action_type here, like
        // any unknown action_object, drops to the base class type.
        if(newsItem.action_object.equalsIgnoreCase("info")){
            if(action_type.equalsIgnoreCase("comment")){
                return INFO_COMMENT;
            }
            if(action_type.equalsIgnoreCase("like")){
                return INFO_LIKE;
            }
        }

        // Unmatched combinations use whatever the base adapter returns. getView then handles them
        // in its default branch, which inflates the plain object layout.
        return super.getItemViewType(position);
    }

    /**
     * ListView needs every value from getItemViewType to lie in 0 to getViewTypeCount() - 1. Here
     * that range is 0 to 33, so any new constant above 33 must raise this count. The base class
     * fallback type must also stay inside it.
     */
    @Override
    public int getViewTypeCount() {
        // типы вью идут от 0 до INFO_LIKE включительно
        return INFO_LIKE + 1;
    }

    /**
     * Билдер вью новости в зависимости от типа новости
     */
    private class NewsViewBuilder{
        /**
         * mType picks the layout and the holder class. mConvertView starts as the recycled row
         * from ListView, and it is replaced by a fresh inflation when it is null.
         */
        private int mType;
        private View mConvertView;
        private BaseViewHolder mHolder;
        /**
         * The builder returns its results in this map under the keys "holder" and "convertView".
         * getView reads them back with casts, so the keys on both sides must stay identical.
         */
        private HashMap<String, Object> mObjectMap = new HashMap<String, Object>();

        public NewsViewBuilder(){}

        /**
         * Both setters return the builder so getView can chain them before build(). The order of
         * the two calls does not matter because build() reads both fields only at the end.
         */
        public NewsViewBuilder addType(int type){
            this.mType = type;
            return this;
        }

        /**
         * ListView only hands back a row built for the same view type, so the tag on a reused row
         * is already a holder of the class this type expects.
         */
        public NewsViewBuilder addConvertView(View convertView){
            this.mConvertView = convertView;
            return this;
        }

        /**
         * Билдинг новости
         * @return
         * hashMap с конвертвью и холдером
         */
        public HashMap<String, Object> build(){
            // Если это новость типов OPERATION, STATUS_CHANGE, COMMENT, ADDOVERVIEW, ADDCARE, EDITCARE, SOLD, LIKE, EDITOVERVIEW, EDITPROFILE, USER_COMMENT
            if((mType == OBJECT_STATUSCHANGE) || (mType == OBJECT_OPERATION) || (mType == OBJECT_COMMENT) || (mType == OBJECT_ADDOVERVIEW)
                    || (mType == OBJECT_ADDCARE) || (mType == OBJECT_EDITCARE) || (mType == OBJECT_SOLD) || (mType == OBJECT_LIKE)
                    || (mType == OBJECT_EDITOVERVIEW) || (mType == OBJECT_EDITPROFILE) || (mType == USER_COMMENT)){

                // Eleven types share the news_object_layout with an ObjectViewHolder. This
                // includes types that getView has no case for, such as OBJECT_LIKE or
                // OBJECT_EDITCARE, whose rows it builds through the default branch anyway.
                if (mConvertView == null) {
                    mConvertView = LayoutInflater.from(mContext).inflate(R.layout.news_object_layout, null);
                    mHolder = new ObjectViewHolder();
                    mHolder.mNewsDateTime = (TextView) mConvertView.findViewById(R.id.newsDateTime);
                    mHolder.mNewsUserPhoto = (ImageView) mConvertView.findViewById(R.id.newsUserPhoto);
                    ((ObjectViewHolder) mHolder).mObjectAvatar = (ImageView) mConvertView.findViewById(R.id.newsObjectPhoto);
                    mHolder.mNewsMessage = (TextView) mConvertView.findViewById(R.id.newsMessage);
                    ((ObjectViewHolder) mHolder).mAdditionalInfo = (TextView) mConvertView.findViewById(R.id.newsAdditionalMessage);
                    // The holder is stored as the row's tag so a recycled row can skip the
                    // findViewById lookups. The else branch below depends on this.
                    mConvertView.setTag(mHolder);
                } else {
                    // Rows for these types are created only by this branch, so the tag of a reused
                    // row is always an ObjectViewHolder here. Mixing layouts across one type would
                    // make this cast fail.
                    mHolder = (ObjectViewHolder) mConvertView.getTag();
                }

            }

            // Если новость с материалом
            if((mType == OBJECT_AVATAR) || (mType == OBJECT_INFO) || (mType == INFO_COMMENT) || (mType == USER_INFO)){

                // Rows showing a material image use their own layout, which has the extra
                // mObjectMaterial image view. The four types listed share this layout, but each
                // recycles only within its own type.
                if(mConvertView == null){
                    mConvertView = LayoutInflater.from(mContext).inflate(R.layout.news_object_material_layout, null);
                    mHolder = new ObjectMaterialViewHolder();
                    mHolder.mNewsDateTime = (TextView) mConvertView.findViewById(R.id.newsDateTimeMat);
                    mHolder.mNewsUserPhoto = (ImageView) mConvertView.findViewById(R.id.newsUserPhotoMat);
                    mHolder.mNewsMessage = (TextView) mConvertView.findViewById(R.id.newsMessageMat);
                    ((ObjectMaterialViewHolder) mHolder).mObjectAvatar = (ImageView) mConvertView.findViewById(R.id.newsObjectPhotoMat);
                    ((ObjectMaterialViewHolder)mHolder).mObjectMaterial = (ImageView) mConvertView.findViewById(R.id.newsMaterial);
                    mConvertView.setTag(mHolder);
                }else{
                    mHolder = (ObjectMaterialViewHolder)mConvertView.getTag();
                }

            }

            // Если новость с рейтингом юзера
            if(mType == USER_RATE){
                // The rating layout holds five star image views in a fixed array. getView indexes
                // that array directly with the star count, so the count must stay at or below
                // five.
                if(mConvertView == null) {
                    mConvertView = LayoutInflater.from(mContext)
                            .inflate(R.layout.news_user_rate_layout, null);
                    mHolder = new UserRateViewHolder();
                    mHolder.mNewsDateTime = (TextView) mConvertView.findViewById(R.id.newsDateTimeRate);
                    mHolder.mNewsUserPhoto = (ImageView) mConvertView.findViewById(R.id.newsUserPhotoRate);
                    mHolder.mNewsMessage = (TextView) mConvertView.findViewById(R.id.newsMessageRate);
                    ((UserRateViewHolder)mHolder).mObjectAvatar = (ImageView) mConvertView.findViewById(R.id.newsObjectPhotoRate);
                    ((UserRateViewHolder)mHolder).mAdditionalInfo = (TextView) mConvertView.findViewById(R.id.newsAdditionalMessageRate);
                    ((UserRateViewHolder)mHolder).mNewsStars = new ImageView[5];
                    ((UserRateViewHolder)mHolder).mNewsStars[0] = (ImageView) mConvertView.findViewById(R.id.newsStar1);
                    ((UserRateViewHolder)mHolder).mNewsStars[1] = (ImageView) mConvertView.findViewById(R.id.newsStar2);
                    ((UserRateViewHolder)mHolder).mNewsStars[2] = (ImageView) mConvertView.findViewById(R.id.newsStar3);
                    ((UserRateViewHolder)mHolder).mNewsStars[3] = (ImageView) mConvertView.findViewById(R.id.newsStar4);
                    ((UserRateViewHolder)mHolder).mNewsStars[4] = (ImageView) mConvertView.findViewById(R.id.newsStar5);
                    // This tag is what allows a recycled rating row to be reused without inflating
                    // the layout again.
                    mConvertView.setTag(mHolder);
                }else{
                    mHolder = (UserRateViewHolder)mConvertView.getTag();
                }
            }

            // Если новость о создании юзером нового объекта
            if(mType == USER_ADDOBJECT){
                // A new-object row adds the object's name and a type indicator image on top of the
                // common fields.
                if(mConvertView == null){
                    mConvertView = LayoutInflater.from(mContext).inflate(R.layout.news_add_object_layout, null);
                    mHolder = new UserAddObjViewHolder();
                    mHolder.mNewsDateTime = (TextView) mConvertView.findViewById(R.id.newsDateTimeAddObj);
                    mHolder.mNewsUserPhoto = (ImageView) mConvertView.findViewById(R.id.newsUserPhotoAddObj);
                    mHolder.mNewsMessage = (TextView) mConvertView.findViewById(R.id.newsMessageAddObj);
                    ((UserAddObjViewHolder)mHolder).mObjectAvatar = (ImageView) mConvertView.findViewById(R.id.newsObjectAvatar);
                    ((UserAddObjViewHolder)mHolder).mAdditionalInfo = (TextView) mConvertView.findViewById(R.id.newsObjectGenusSpecies);
                    ((UserAddObjViewHolder)mHolder).mNewsObjectName = (TextView) mConvertView.findViewById(R.id.newsObjectName);
                    ((UserAddObjViewHolder)mHolder).mNewsObjectType = (ImageView) mConvertView.findViewById(R.id.newsObjectType);
                    mConvertView.setTag(mHolder);
                }else{
                    mHolder = (UserAddObjViewHolder)mConvertView.getTag();
                }
            }

            // Если новость о добавлении оборудования к объекту
            if(mType == OBJECT_ADDEQUIPMENT){
                // An equipment row shows both the owning object's avatar and the equipment's
                // avatar, plus an indicator for the equipment type.
                if(mConvertView == null){
                    mConvertView = LayoutInflater.from(mContext).inflate(R.layout.news_equip_obj_layout, null);
                    mHolder = new ObjectAddEquipViewHolder();
                    mHolder.mNewsDateTime = (TextView) mConvertView.findViewById(R.id.newsDateTimeEquipObj);
                    mHolder.mNewsUserPhoto = (ImageView) mConvertView.findViewById(R.id.newsUserPhotoEquipObj);
                    mHolder.mNewsMessage = (TextView) mConvertView.findViewById(R.id.newsMessageEquipObj);
                    ((ObjectAddEquipViewHolder)mHolder).mObjectAvatar = (ImageView) mConvertView.findViewById(R.id.newsObjectAvatarEquipObj);
                    ((ObjectAddEquipViewHolder)mHolder).mAdditionalInfo = (TextView) mConvertView.findViewById(R.id.newsEquipName);
                    ((ObjectAddEquipViewHolder)mHolder).mNewsEquipType = (ImageView) mConvertView.findViewById(R.id.newsObjectTypeEquipObj);
                    ((ObjectAddEquipViewHolder)mHolder).mNewsEquipAvatar = (ImageView) mConvertView.findViewById(R.id.newsEquipAvatar);
                    mConvertView.setTag(mHolder);
                }else{
                    mHolder = (ObjectAddEquipViewHolder)mConvertView.getTag();
                }
            }

            // A type outside all six groups leaves mHolder null. On a new row it also leaves
            // mConvertView null, so callers must pass only types handled above, as getView's
            // default branch does with OBJECT_ADDOVERVIEW.
            mObjectMap.put("holder", mHolder);
            mObjectMap.put("convertView", mConvertView);
            return mObjectMap;
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // The item is captured as final because each click listener created below reads
        // newsItem.uid later, when the photo is tapped.
        final ApiNew newsItem = mNewsList.news.get(position);
        final Date d = new Date();
        // created holds seconds since the epoch, and Date expects milliseconds. For example, 1000
        // seconds becomes 1000000 ms, which is 00:16:40 UTC on the first day of 1970.
        d.setTime(Long.valueOf(newsItem.created) * 1000); // конвертим
        // The pattern shows hour and minute, then day.month.year, in the device's default time
        // zone. A fresh formatter is created for each row.
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");

        // A new builder per call means its result map is never shared between rows.
        final NewsViewBuilder viewBuilder = new NewsViewBuilder();

        View mConvertView;
        HashMap<String, Object> resultMap;

        // The switch uses the same type that ListView used to choose the recycled row, so the
        // holder class taken from the builder matches the cast in each case.
        switch(getItemViewType(position)){
            // Если совершено действие с объектом
            case OBJECT_OPERATION:{
                // Every case follows the same steps: build or reuse the row, take the holder and
                // row from the map, resolve the related records by id, then fill the text, images
                // and click handler.
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_OPERATION).build();
                final ObjectViewHolder objectHolder = (ObjectViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                // An operation item points to its operation record through action_id. The record's
                // pid, not the news item's pid, names the object acted on.
                final ApiObjectAction operation = findOperationById(newsItem.action_id);
                // If the operation id is absent, operation is null and this line throws. The whole
                // operations and objects arrays must therefore contain the ids the feed refers to.
                final ApiObject operation_object = findObjectById(operation.pid);
                // uid arrives as a string and is parsed for the int-keyed user lookup. The same
                // string is passed unparsed to ProfileFragment on click.
                final ApiProfile operation_user = findUserById(Integer.valueOf(newsItem.uid));

                objectHolder.mNewsDateTime.setText(format.format(d));
                // Avatar fields hold server-relative paths that are appended to the site host.
                // Unlike the other cases, these two calls omit App.getDisplayOptions() and use the
                // loader's default options.
                App.getImageLoader().displayImage("http://www.pet-journal.example" + operation_user.avatar, objectHolder.mNewsUserPhoto);
                App.getImageLoader().displayImage("http://www.pet-journal.example" + operation_object.avatar, objectHolder.mObjectAvatar);
                objectHolder.mNewsMessage.setText(operation_user.name + " " + mContext.getString(R.string.news_object_action) + " " + operation_object.name);
                // Only feed, molting and watering have texts. The additional info line is empty
                // for other operation types.
                objectHolder.mAdditionalInfo.setText("");
                // These comparisons are case-sensitive, unlike the type mapping in
                // getItemViewType. The operation type "Feed" would leave the line empty.
                if(operation.type.equals("feed")){
                    objectHolder.mAdditionalInfo.setText(mContext.getString(R.string.action_feeding));
                }
                if(operation.type.equals("molting")){
                    objectHolder.mAdditionalInfo.setText(mContext.getString(R.string.action_molting));
                }
                if(operation.type.equals("watering")){
                    objectHolder.mAdditionalInfo.setText(mContext.getString(R.string.action_watering));
                }
                // A listener is set again on every bind, replacing the one from the row's previous
                // item. Without that replacement, a recycled row would open the earlier user's
                // profile.
                objectHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the profile depends on mContext being a MainActivity, because
                        // the cast in the next line throws ClassCastException for any other
                        // Context.
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            // Статус изменен
            case OBJECT_STATUSCHANGE:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_STATUSCHANGE).build();
                final ObjectViewHolder objectHolder = (ObjectViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                // Status-change items name the object directly through pid. Only the object and
                // the user are resolved, and the additional-info view is not written, so a
                // recycled row of this type keeps its earlier text there.
                final ApiObject status_change_object = findObjectById(newsItem.pid);
                final ApiProfile status_change_user = findUserById(Integer.valueOf(newsItem.uid));

                objectHolder.mNewsDateTime.setText(format.format(d));
                objectHolder.mNewsMessage.setText(status_change_user.name + " " + mContext.getString(R.string.news_object_status_change) + " " + status_change_object.name);
                // Here the object's image goes to mObjectAvatar and the user's to mNewsUserPhoto.
                // Swapping the holder fields would swap the pictures.
                App.getImageLoader().displayImage("http://www.pet-journal.example" + status_change_object.avatar, objectHolder.mObjectAvatar, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + status_change_user.avatar, objectHolder.mNewsUserPhoto, App.getDisplayOptions());
                objectHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            case OBJECT_AVATAR:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_AVATAR).build();
                final ObjectMaterialViewHolder objectMatHolder = (ObjectMaterialViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                // For an object avatar change, pid is the object, uid the user, and action_id the
                // numeric id of the material holding the new picture.
                final ApiObject avatar_object = findObjectById(newsItem.pid);
                final ApiProfile avatar_user = findUserById(Integer.valueOf(newsItem.uid));
                // action_id must be a numeric string here, because it is parsed before the
                // int-keyed material lookup. A non-numeric value throws NumberFormatException.
                final ApiMaterial avatar = findMaterialById(Integer.valueOf(newsItem.action_id));

                App.getImageLoader().displayImage("http://www.pet-journal.example" + avatar_object.avatar, objectMatHolder.mObjectAvatar, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + avatar_user.avatar, objectMatHolder.mNewsUserPhoto, App.getDisplayOptions());
                // The material's src is shown as the large image. INFO_COMMENT uses the material's
                // thumb instead.
                App.getImageLoader().displayImage("http://www.pet-journal.example" + avatar.src, objectMatHolder.mObjectMaterial, App.getDisplayOptions());
                objectMatHolder.mNewsMessage.setText(avatar_user.name + " " + mContext.getString(R.string.news_object_avatar) + " " + avatar_object.name);
                objectMatHolder.mNewsDateTime.setText(format.format(d));
                objectMatHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });

                break;
            }

            case OBJECT_INFO:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_INFO).build();
                final ObjectMaterialViewHolder objectMatHolder = (ObjectMaterialViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                final ApiObject info_object = findObjectById(newsItem.pid);
                final ApiProfile info_user = findUserById(Integer.valueOf(newsItem.uid));

                // No material lookup happens for this type. The material image path is taken
                // straight from the item's description and appended to the host.
                App.getImageLoader().displayImage("http://www.pet-journal.example" + info_object.avatar, objectMatHolder.mObjectAvatar, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + info_user.avatar, objectMatHolder.mNewsUserPhoto, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + newsItem.description, objectMatHolder.mObjectMaterial, App.getDisplayOptions());
                objectMatHolder.mNewsMessage.setText(info_user.name + " " + mContext.getString(R.string.news_object_add_material) + " " + info_object.name);
                objectMatHolder.mNewsDateTime.setText(format.format(d));
                objectMatHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });

                break;
            }

            case INFO_COMMENT:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(INFO_COMMENT).build();
                final ObjectMaterialViewHolder objectMatHolder = (ObjectMaterialViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");

                // Logs the whole news item under the "DEBUG" tag each time a material-comment row
                // is bound.
                Log.d("DEBUG", newsItem.toString());

                final ApiProfile info_comment_user = findUserById(Integer.valueOf(newsItem.uid));
                // For comments on a material, pid is parsed as the material's int id. The comment
                // text itself comes from description, not from the info_comments array.
                final ApiMaterial info_comment_material = findMaterialById(Integer.valueOf(newsItem.pid));

                App.getImageLoader().displayImage("http://www.pet-journal.example" + info_comment_user.avatar, objectMatHolder.mNewsUserPhoto, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + info_comment_material.thumb, objectMatHolder.mObjectMaterial, App.getDisplayOptions());
                objectMatHolder.mNewsMessage.setText(info_comment_user.name + " " + mContext.getString(R.string.news_info_comment) + ": " + newsItem.description);
                objectMatHolder.mNewsDateTime.setText(format.format(d));
                // This layout's object avatar is hidden but keeps its space. Rows are recycled
                // only within the same view type, so this setting does not carry over to
                // OBJECT_AVATAR or OBJECT_INFO rows.
                objectMatHolder.mObjectAvatar.setVisibility(View.INVISIBLE);
                objectMatHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });

                break;
            }

            case USER_INFO:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(USER_INFO).build();
                final ObjectMaterialViewHolder objectMatHolder = (ObjectMaterialViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                // Only the user is resolved for this type. There is no object, so the object
                // avatar is hidden below.
                final ApiProfile user_info = findUserById(Integer.valueOf(newsItem.uid));

                App.getImageLoader().displayImage("http://www.pet-journal.example" + user_info.avatar, objectMatHolder.mNewsUserPhoto, App.getDisplayOptions());
                // As in OBJECT_INFO, description is treated as the server path of the added
                // picture.
                App.getImageLoader().displayImage("http://www.pet-journal.example" + newsItem.description, objectMatHolder.mObjectMaterial, App.getDisplayOptions());
                objectMatHolder.mNewsMessage.setText(user_info.name + " " + mContext.getString(R.string.news_user_add_material));
                objectMatHolder.mNewsDateTime.setText(format.format(d));
                // INVISIBLE rather than GONE keeps the layout's spacing the same as that of rows
                // that do show an object avatar.
                objectMatHolder.mObjectAvatar.setVisibility(View.INVISIBLE);
                objectMatHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });

                break;
            }

            // вью типа "Добавлен обзор объекта"
            case OBJECT_ADDOVERVIEW:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_ADDOVERVIEW).build();
                final ObjectViewHolder objectHolder = (ObjectViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                final ApiObject overview_object = findObjectById(newsItem.pid);
                final ApiProfile overview_user = findUserById(Integer.valueOf(newsItem.uid));
                // The overview is found through action_id, while pid points to the object. A
                // missing overview makes the next lines throw.
                final ApiObjectOverview overview = findOverviewById(newsItem.action_id);

                App.getImageLoader().displayImage("http://www.pet-journal.example" + overview_object.avatar, objectHolder.mObjectAvatar, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + overview_user.avatar, objectHolder.mNewsUserPhoto, App.getDisplayOptions());
                objectHolder.mNewsMessage.setText(overview_user.name + " " + mContext.getString(R.string.news_object_overview) + " " + overview_object.name);
                objectHolder.mNewsDateTime.setText(format.format(d));
                // The line reads "type: text". For example, type "food" and text "eats well" give
                // "food: eats well".
                objectHolder.mAdditionalInfo.setText(overview.type + ": " + overview.text);
                objectHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            // вью типа "Запись об уходе добавлена"
            case OBJECT_ADDCARE:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_ADDCARE).build();
                final ObjectViewHolder objectHolder = (ObjectViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                final ApiObject care_object = findObjectById(newsItem.pid);
                final ApiProfile care_user = findUserById(Integer.valueOf(newsItem.uid));

                App.getImageLoader().displayImage("http://www.pet-journal.example" + care_object.avatar, objectHolder.mObjectAvatar, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + care_user.avatar, objectHolder.mNewsUserPhoto, App.getDisplayOptions());
                objectHolder.mNewsMessage.setText(care_user.name + " " + mContext.getString(R.string.news_object_add_care) + " " + care_object.name);
                objectHolder.mNewsDateTime.setText(format.format(d));
                // For care entries the raw description is shown as-is under the main message.
                objectHolder.mAdditionalInfo.setText(newsItem.description);
                objectHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            // вью типа "Объекту добавлено оборудование"
            case OBJECT_ADDEQUIPMENT:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_ADDEQUIPMENT).build();
                final ObjectAddEquipViewHolder objectEquipHolder = (ObjectAddEquipViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                final ApiProfile obj_addequip_user = findUserById(Integer.valueOf(newsItem.uid));
                final ApiObject obj = findObjectById(newsItem.pid);
                // The added equipment is itself an ApiObject, and action_id holds its id. It is
                // resolved from the same objects array as the owning object in pid.
                final ApiObject obj_equip = findObjectById(newsItem.action_id);

                App.getImageLoader().displayImage("http://www.pet-journal.example" + obj_addequip_user.avatar, objectEquipHolder.mNewsUserPhoto, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + obj.avatar, objectEquipHolder.mObjectAvatar, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + obj_equip.avatar, objectEquipHolder.mNewsEquipAvatar, App.getDisplayOptions());
                // Only these four equipment types set an indicator. For any other type
                // setImageResource is not called, and the image view keeps what it last showed.
                if(obj_equip.type.equals("habitat")){
                    objectEquipHolder.mNewsEquipType.setImageResource(R.drawable.indicator_habitat);
                }
                if(obj_equip.type.equals("metering")){
                    objectEquipHolder.mNewsEquipType.setImageResource(R.drawable.indicator_metering);
                }
                if(obj_equip.type.equals("humidity")){
                    objectEquipHolder.mNewsEquipType.setImageResource(R.drawable.indicator_humidity);
                }
                if(obj_equip.type.equals("templight")){
                    objectEquipHolder.mNewsEquipType.setImageResource(R.drawable.indicator_templight);
                }
                // The message names the owning object, and the equipment's name goes into the
                // additional-info line.
                objectEquipHolder.mNewsMessage.setText(obj_addequip_user.name + " " + mContext.getString(R.string.news_object_add_equip) + " " + obj.name);
                objectEquipHolder.mAdditionalInfo.setText(obj_equip.name);
                objectEquipHolder.mNewsDateTime.setText(format.format(d));
                objectEquipHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            // вью типа "Новый комментарий" у объекта
            case OBJECT_COMMENT:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_COMMENT).build();
                final ObjectViewHolder objectHolder = (ObjectViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");


                final ApiObject comment_object = findObjectById(newsItem.pid);
                final ApiProfile comment_user = findUserById(Integer.valueOf(newsItem.uid));

                objectHolder.mNewsDateTime.setText(format.format(d));
                objectHolder.mNewsMessage.setText(comment_user.name + " " + mContext.getString(R.string.news_object_comment) + " " + comment_object.name);
                objectHolder.mAdditionalInfo.setText(newsItem.description);
                App.getImageLoader().displayImage("http://www.pet-journal.example" + comment_object.avatar, objectHolder.mObjectAvatar, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + comment_user.avatar, objectHolder.mNewsUserPhoto, App.getDisplayOptions());
                objectHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            // вью типа "Пользователь добавил объект"
            case USER_ADDOBJECT:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(USER_ADDOBJECT).build();
                final UserAddObjViewHolder userAddObjHolder = (UserAddObjViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");

                final ApiProfile user_add_obj = findUserById(Integer.valueOf(newsItem.uid));
                // A new-object item carries the created object's id in action_id, not in pid.
                final ApiObject add_obj = findObjectById(newsItem.action_id);

                App.getImageLoader().displayImage("http://www.pet-journal.example" + user_add_obj.avatar, userAddObjHolder.mNewsUserPhoto, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + add_obj.avatar, userAddObjHolder.mObjectAvatar, App.getDisplayOptions());
                // Each known type string selects its indicator drawable, and at most one of these
                // tests can match a given string. An unlisted type leaves the indicator untouched.
                if(add_obj.type.equals("arachnids")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_arachnids);
                }
                if(add_obj.type.equals("plants")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_plants);
                }
                if(add_obj.type.equals("mollusks")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_mollusks);
                }
                if(add_obj.type.equals("crustaceans")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_crustaceans);
                }
                if(add_obj.type.equals("insects")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_insects);
                }
                if(add_obj.type.equals("fishes")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_fishes);
                }
                if(add_obj.type.equals("amphibia")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_amphibia);
                }
                if(add_obj.type.equals("reptiles")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_reptiles);
                }
                if(add_obj.type.equals("birds")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_birds);
                }
                if(add_obj.type.equals("mammals")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_mammals);
                }
                if(add_obj.type.equals("templight")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_templight);
                }
                if(add_obj.type.equals("humidity")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_humidity);
                }
                if(add_obj.type.equals("metering")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_metering);
                }
                if(add_obj.type.equals("habitat")){
                    userAddObjHolder.mNewsObjectType.setImageResource(R.drawable.indicator_habitat);
                }
                userAddObjHolder.mNewsMessage.setText(user_add_obj.name + " " + mContext.getString(R.string.news_user_add_object));
                // Genus and species are joined with a single space. A null field would be
                // concatenated as the text "null".
                userAddObjHolder.mAdditionalInfo.setText(add_obj.genus + " " + add_obj.species);
                userAddObjHolder.mNewsObjectName.setText(add_obj.name);
                userAddObjHolder.mNewsDateTime.setText(format.format(d));
                userAddObjHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            // Вью комментирования юзерами друг друга
            case USER_COMMENT:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(USER_COMMENT).build();
                final ObjectViewHolder objectHolder = (ObjectViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");

                final ApiProfile user_comment = findUserById(Integer.valueOf(newsItem.uid));
                // For user-to-user comments pid is the commented user's numeric id, so both ends
                // come from the users array.
                final ApiProfile user_commented_user = findUserById(Integer.valueOf(newsItem.pid));

                App.getImageLoader().displayImage("http://www.pet-journal.example" + user_comment.avatar, objectHolder.mNewsUserPhoto, App.getDisplayOptions());
                // The commented user's avatar reuses the object-avatar slot of the shared object
                // layout.
                App.getImageLoader().displayImage("http://www.pet-journal.example" + user_commented_user.avatar, objectHolder.mObjectAvatar, App.getDisplayOptions());
                objectHolder.mNewsMessage.setText(user_comment.name + " " + mContext.getString(R.string.news_user_comment) + " " + user_commented_user.name);
                objectHolder.mAdditionalInfo.setText(newsItem.description);
                objectHolder.mNewsDateTime.setText(format.format(d));
                objectHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });
                break;
            }

            //Вью добавления рейтинга юзеру
            case USER_RATE:{
                resultMap = viewBuilder.addConvertView(convertView)
                        .addType(USER_RATE).build();
                final UserRateViewHolder userRateHolder = (UserRateViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");

                final ApiProfile user_rate = findUserById(Integer.valueOf(newsItem.uid));
                final ApiProfile user_rated_user = findUserById(Integer.valueOf(newsItem.pid));


                App.getImageLoader().displayImage("http://www.pet-journal.example" + user_rate.avatar, userRateHolder.mNewsUserPhoto, App.getDisplayOptions());
                App.getImageLoader().displayImage("http://www.pet-journal.example" + user_rated_user.avatar, userRateHolder.mObjectAvatar, App.getDisplayOptions());

                // описание вида "оценка;=;комментарий"
                String[] strs = newsItem.description.split(";=;");

                // The part before the first ";=;" must be an integer. For example, "3;=;good"
                // gives 3 stars and the comment "good", while "abc" throws NumberFormatException.
                int stars = Integer.valueOf(strs[0]);

                // Values above 5 are clamped so the loop below stays inside the five-element star
                // array. Zero or a negative value makes the loop run zero times, leaving all stars
                // empty.
                if(stars > 5){
                    stars = 5;
                }

                // All five stars are reset first because the row may be recycled. Without the
                // reset, a row that showed 5 stars and is reused for a 2-star item would keep
                // three stale full stars.
                for(ImageView star : userRateHolder.mNewsStars){
                    star.setImageResource(R.drawable.star_empty);
                }
                userRateHolder.mAdditionalInfo.setText("");
                // Fills stars from the left. For example, stars = 4 makes indexes 0 to 3 full and
                // leaves index 4 empty.
                for(int i = 0; i < stars; i++){
                    userRateHolder.mNewsStars[i].setImageResource(R.drawable.icon_star_full);
                }

                // The comment is optional: the text, emptied above with the stars, is only set when
                // something follows the separator.
                if(strs.length > 1){
                    userRateHolder.mAdditionalInfo.setText(strs[1]);
                }

                userRateHolder.mNewsMessage.setText(user_rate.name + " " + mContext.getString(R.string.news_user_rate) + " " + user_rated_user.name);
                userRateHolder.mNewsDateTime.setText(format.format(d));

                userRateHolder.mNewsUserPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment f = new ProfileFragment(newsItem.uid);
                        ((MainActivity)mContext).switchContent(f);
                    }
                });

                break;
            }

            // по умолчанию заполняем переменные для вью по умолчанию
            default:
				// Unhandled types still get the plain object layout (the OBJECT_ADDOVERVIEW branch
				// of the builder), but no field is filled. A new row therefore shows the layout's
				// default content, and a recycled one keeps its previous item's content.
				resultMap = viewBuilder.addConvertView(convertView)
                        .addType(OBJECT_ADDOVERVIEW).build();
                ObjectViewHolder holder = (ObjectViewHolder)resultMap.get("holder");
                mConvertView = (View)resultMap.get("convertView");

				break;
		}

		// Every case assigns this local from the builder's map, so the method returns the new or
		// recycled row that was just filled.
		return mConvertView;
	}

}
