/*
 * Builds a card for one ApiObject in either a big or a small layout, and lets the user log
 * feeding, molting or watering through a QuickAction popup. getCardContent must run before any
 * action: it stores the context, builds the popup and inflates the current layout, which the
 * dialogs and network callbacks use later. Feeding and watering first open a confirmation dialog
 * with an optional comment, while molting is requested at once. A successful response updates
 * mObject.lastOperation and the last-operation icon and text in the current layout. Tapping the
 * big card's header or the small card flips the size flag and asks the parent CardUI to refresh.
 */
package callavel.ru.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.cardsui.objects.Card;
import com.nordavo.cardsui.views.CardUI;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.Utils;
import callavel.ru.api.ApiObject;
import callavel.ru.api.ApiObjectAction;
import callavel.ru.managers.NetworkManager;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ObjectCard extends Card {
    /**
     * These ids are given to the popup's ActionItems, come back as actionId in onItemClick, and
     * then choose the request, the dialog text and the icon.
     */
    private final int FEED_ID = 0;
    private final int MOLTING_ID = 1;
    private final int WATERING_ID = 2;

    private ApiObject mObject = null;
    private Context mContext;
    private View rootView;
    private QuickAction mQuickAction;
    /**
     * Only the view matching mIsCurrentBigRootView is inflated by each getCardContent call, and
     * setLastAction looks up its views in that same one.
     */
    private View mRootViewBig = null;
    private View mRootViewSmall = null;
    private CardUI mParentList;
    private boolean mIsCurrentBigRootView = false;
    private ExpandablePanel expPanel;
    /**
     * Replaced by every createDialog call and set to null again once either dialog button runs.
     */
    private EditText mEditDialog;
    private TextView mActionDialogInfo;


    public ObjectCard(ApiObject myObject, CardUI parent, boolean isBig) {
        super("test");
        mObject = myObject;
        mParentList = parent;
        // The initial size; the card's own click handlers change it later.
        mIsCurrentBigRootView = isBig;
    }

    /**
     * Inflates a fresh dialog layout on every call and overwrites rootView, mEditDialog,
     * mActionDialogInfo and expPanel, so these fields always point at the newest dialog. Only
     * FEED_ID and WATERING_ID set a confirmation text; makeAction never passes MOLTING_ID here.
     */
    private Dialog createDialog(int ACTION_ID,
                            DialogInterface.OnClickListener positiveListener,
                            DialogInterface.OnClickListener negativeListener){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        rootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_action_layout, null);
        mEditDialog = (EditText)rootView.findViewById(R.id.dialogEditComment);
        mActionDialogInfo = (TextView)rootView.findViewById(R.id.ActionDialogInfo);
        expPanel = (ExpandablePanel)rootView.findViewById(R.id.expandActionDialog);
        expPanel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
            }
            @Override
            public void onCollapse(View handle, View content) {
                // Collapsing the comment panel discards the typed comment
                mEditDialog.setText("");
            }
        });

        switch(ACTION_ID)
        {
            case FEED_ID:
                mActionDialogInfo.setText(R.string.dialog_action_confirm_feeding);
                break;
            case WATERING_ID:
                mActionDialogInfo.setText(R.string.dialog_action_confirm_watering);
                break;
        }

        // Cancelling with back or by touching outside closes the dialog without running either
        // listener.
        return dialogBuilder.setView(rootView).setCancelable(true)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(R.string.dialog_action_cancel, negativeListener)
                .create();
    }

    /**
     * Records the returned action in mObject and shows it on the card without rebuilding the card.
     * action.created is parsed as seconds since the epoch, so a non-numeric value makes
     * Long.parseLong throw.
     */
    private void setLastAction(int ID, ApiObjectAction action)
    {
        Log.d("DEBUG","action created "+action.created);
        if(mObject.lastOperation == null)
        {
            // Objects that had no last operation get one created here, so the later field writes
            // always have a target.
            mObject.lastOperation = new ApiObject.LastOperation();
        }
        mObject.lastOperation.type = action.type;
        // Elapsed seconds are the current time in seconds minus the action's time; with now at
        // 1,000,100 and created at 1,000,040, timePassed receives 60.
        mObject.lastOperation.created = Utils
                .timePassed(System.currentTimeMillis()/1000L-Long.parseLong(action.created));


        ImageView ivLastOperation;
        TextView tvLastOperation;
        // The views come from whichever layout is current, so the update lands on the card the
        // user is looking at.
        if(mIsCurrentBigRootView)
        {
            ivLastOperation = (ImageView)mRootViewBig.findViewById(R.id.ivObjectLastOperation);
            tvLastOperation = (TextView)mRootViewBig.findViewById(R.id.tvObjectLastOperation);
        }
        else
        {
            ivLastOperation = (ImageView)mRootViewSmall.findViewById(R.id.ivLast_action);
            tvLastOperation = (TextView)mRootViewSmall.findViewById(R.id.tvLast_action);
        }

        // The icon is chosen by the requested action id, not by the type string the server
        // returned, which is only stored.
        switch(ID) {
            case FEED_ID:
                ivLastOperation.setImageResource(R.drawable.icon_feeding);
                break;
            case MOLTING_ID:
                ivLastOperation.setImageResource(R.drawable.icon_molting);
                break;
            case WATERING_ID:
                ivLastOperation.setImageResource(R.drawable.icon_watering);
                break;
        }

        tvLastOperation.setText(mObject.lastOperation.created);

    }

    private void makeAction(int ID) {

        // Molting is sent right away with no confirmation and no comment.
        if(ID == MOLTING_ID)
        {
            App.getCallaVelAPI().requestObjectMolting(mObject.id, new NetworkManager.NetworkResponse() {
                @Override
                public void onResponse(Object result) {

                    ApiObjectAction action = (ApiObjectAction)result;
                    setLastAction(MOLTING_ID, action);
                    Toast.makeText(mContext, mContext.getString(R.string.success_molting), Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onError(Object err) {
                    Toast.makeText(mContext, mContext.getString(R.string.error_molting), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Both the dialog and the popup are closed before the request, so the user
                    // returns to the plain card while it runs.
                    dialog.dismiss();
                    mQuickAction.dismiss();

                    switch(ID)
                    {
                        case FEED_ID:

                            // The comment is read here, synchronously, before mEditDialog is set
                            // to null further down; moving that reset above the switch would make
                            // these reads fail.
                            App.getCallaVelAPI().requestObjectFeed(mObject.id, mEditDialog.getText().toString(),
                                    new NetworkManager.NetworkResponse() {
                                        @Override
                                        public void onResponse(Object result) {

                                            ApiObjectAction action = (ApiObjectAction)result;
                                            setLastAction(FEED_ID, action);
                                            Toast.makeText(mContext, mContext.getString(R.string.success_feeding), Toast.LENGTH_SHORT).show();

                                        }

                                        @Override
                                        public void onError(Object err) {
                                            Toast.makeText(mContext, mContext.getString(R.string.error_feeding), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        break;

                        case WATERING_ID:

                            App.getCallaVelAPI().requestObjectWatering(mObject.id,mEditDialog.getText().toString(),
                                    new NetworkManager.NetworkResponse() {
                                        @Override
                                        public void onResponse(Object result) {

                                            ApiObjectAction action = (ApiObjectAction)result;
                                            setLastAction(WATERING_ID, action);
                                            Toast.makeText(mContext, mContext.getString(R.string.success_watering), Toast.LENGTH_SHORT).show();

                                        }

                                        @Override
                                        public void onError(Object err) {

                                            Toast.makeText(mContext, mContext.getString(R.string.error_watering), Toast.LENGTH_SHORT).show();

                                        }
                                    });
                        break;
                    }

                    // The request has already taken the comment string, so dropping the dialog's
                    // EditText here does not affect it.
                    mEditDialog = null;
                    System.gc();
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mEditDialog = null;
                    System.gc();
                }
            };

            // A new dialog is built for every feeding or watering choice.
            Dialog dialog = createDialog(ID, positiveListener, negativeListener);
            dialog.show();
        }
    }


    @Override
    public View getCardContent(Context context) {
        // Kept for the later dialogs and toasts, which is why no action can run before the card
        // content has been built once.
        mContext = context;

        ActionItem feedItem = new ActionItem(FEED_ID, mContext.getString(R.string.action_feeding),
                mContext.getResources().getDrawable(R.drawable.icon_feeding));
        // The molting entry in the popup uses the icon_birthday drawable, while the last-operation
        // view shows icon_molting after a molting.
        ActionItem moltingItem = new ActionItem(MOLTING_ID, mContext.getString(R.string.action_molting),
                mContext.getResources().getDrawable(R.drawable.icon_birthday));
        ActionItem wateringItem = new ActionItem(WATERING_ID, mContext.getString(R.string.action_watering),
                mContext.getResources().getDrawable(R.drawable.icon_watering));

        // A new popup is built every time the content is built, replacing the one the older views
        // referred to.
        mQuickAction = new QuickAction(mContext);

        mQuickAction.addActionItem(feedItem);
        mQuickAction.addActionItem(moltingItem);
        mQuickAction.addActionItem(wateringItem);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The id given to each ActionItem arrives here unchanged and picks the branch in
                // makeAction.
                makeAction(actionId);
            }
        });

        if(mIsCurrentBigRootView)
        {
            mRootViewBig = LayoutInflater.from(context).inflate(R.layout.object_card_big_layout, null);

            RecyclingImageView imgAvatar = (RecyclingImageView)mRootViewBig.findViewById(R.id.ivObjectAvatar);
            final ImageView objectLastOperation = (ImageView)mRootViewBig.findViewById(R.id.ivObjectLastOperation);
            ImageView ivObjectOwnerAvatar  = (ImageView)mRootViewBig.findViewById(R.id.ivObjectOwnerAvatar);
            final ImageView ivObjectLike = (ImageView)mRootViewBig.findViewById(R.id.ivObjectLikes);

            // The image views for the owner avatar and the object avatar are both loaded from the
            // same mObject.avatar path, appended to the host.
            App.getImageLoader().displayImage("http://www.app-host.example"+mObject.avatar, ivObjectOwnerAvatar,
                    App.getDisplayOptions());

            App.getImageLoader().displayImage("http://www.app-host.example"+mObject.avatar, imgAvatar,
                    App.getDisplayOptions());

            // Only the exact string "true" switches to the green icon; any other value keeps the
            // layout's default.
            if(mObject.is_liked.equals("true"))
                ivObjectLike.setImageResource(R.drawable.icon_like_green);

            // Last-operation data is shown only for the vid "creature"; for other kinds the icon
            // stays as the layout defines it, although tapping it still opens the popup.
            if(mObject.vid.equals("creature"))
            {
               if(mObject.lastOperation != null)
               {
                   // The recognized types are "feed", "molting" and "watering"; any other type
                   // gets the hand icon while still showing its time.
                   if(mObject.lastOperation.type.equals("feed"))
                       objectLastOperation.setImageResource(R.drawable.icon_feeding);
                   else if(mObject.lastOperation.type.equals("molting"))
                       objectLastOperation.setImageResource(R.drawable.icon_molting);
                   else if(mObject.lastOperation.type.equals("watering"))
                       objectLastOperation.setImageResource(R.drawable.icon_watering);
                   else
                       objectLastOperation.setImageResource(R.drawable.icon_hand);

                   TextView tvLastAction = (TextView)mRootViewBig.findViewById(R.id.tvObjectLastOperation);
                   tvLastAction.setText(mObject.lastOperation.created);
               }
               else
               {
                   objectLastOperation.setImageResource(R.drawable.icon_hand);
               }
            }

            ivObjectLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The server toggles the like and answers "add" or "remove"; any other answer
                    // leaves the icon unchanged.
                    App.getCallaVelAPI().requestObjectToogleLike(mObject.id, new NetworkManager.NetworkResponse() {
                        @Override
                        public void onResponse(Object result) {
                            String is_liked = (String)result;
                            if(is_liked.equals("add"))
                            {
                                ivObjectLike.setImageResource(R.drawable.icon_like_green);
                            }
                            if(is_liked.equals("remove"))
                            {
                                ivObjectLike.setImageResource(R.drawable.icon_like);
                            }
                        }

                        @Override
                        public void onError(Object err) {
                            // Errors change nothing on screen and are logged only when they are
                            // strings.
                            if(err != null && err instanceof String)
                                Log.d(getClass().getName(), (String)err);
                        }
                    });
                }
            });

            TextView tvName = (TextView)mRootViewBig.findViewById(R.id.tvObjectName);
            TextView tvGenusSpecies = (TextView)mRootViewBig.findViewById(R.id.tvObjectGenusSpecies);

            // Selecting the view is what lets a TextView with marquee ellipsizing scroll text that
            // is too long.
            tvGenusSpecies.setSelected(true);

            // Equipment shows its name in the genus-and-species line and leaves the name view as
            // laid out; other kinds show the name, plus genus and species joined by a space, so
            // "A" and "b" become "A b".
            if(mObject.vid.equals("equipment"))
            {
                tvGenusSpecies.setText(mObject.name);
            }
            else
            {
                tvName.setText(mObject.name);
                tvGenusSpecies.setText(mObject.genus + " " + mObject.species);
            }


            objectLastOperation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup opens anchored to the tapped icon.
                    mQuickAction.show(v);

                }
            });

            View upLine = mRootViewBig.findViewById(R.id.layoutObjectTop);
            upLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the top line collapses the card; the refresh makes the parent
                    // rebuild it with the small layout.
                    mIsCurrentBigRootView = false;
                    mParentList.refresh();
                }
            });

            return mRootViewBig;
        }
        else
        {
            mRootViewSmall = LayoutInflater.from(context).inflate(R.layout.object_card_small_layout, null);

            RecyclingImageView imgAvatar = (RecyclingImageView)mRootViewSmall.findViewById(R.id.ivObjectAvatarSmall);

            App.getImageLoader().displayImage("http://www.app-host.example"+mObject.avatar, imgAvatar,
                    App.getDisplayOptions());

            TextView tvName = (TextView)mRootViewSmall.findViewById(R.id.tvObjectNameSmall);
            if(mObject.vid.equals("equipment"))
            {
                tvName.setText(mObject.name);
            }
            else
            {
                // The small card has a single name line, so for everything but equipment it shows
                // genus and species instead of the name.
                tvName.setText(mObject.genus + " " + mObject.species);
            }
            tvName.setSelected(true);

            ImageView ivLastAction = (ImageView)mRootViewSmall.findViewById(R.id.ivLast_action);

            if(mObject.vid.equals("creature"))
            {
               if(mObject.lastOperation != null)
               {
                   if(mObject.lastOperation.type.equals("feed"))
                       ivLastAction.setImageResource(R.drawable.icon_feeding);
                   else if(mObject.lastOperation.type.equals("molting"))
                       ivLastAction.setImageResource(R.drawable.icon_molting);
                   else if(mObject.lastOperation.type.equals("watering"))
                       ivLastAction.setImageResource(R.drawable.icon_watering);
                   else
                       ivLastAction.setImageResource(R.drawable.icon_hand);

                   TextView tvLastAction = (TextView)mRootViewSmall.findViewById(R.id.tvLast_action);
                   tvLastAction.setText(mObject.lastOperation.created);
               }
               else
               {
                   ivLastAction.setImageResource(R.drawable.icon_hand);
               }
            }

            // The icon's own click listener takes its taps, so tapping it opens the popup without
            // also expanding the card.
            ivLastAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuickAction.show(v);
                }
            });

            mRootViewSmall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any other tap on the small card expands it through the same flag-and-refresh
                    // path as collapsing.
                    mIsCurrentBigRootView = true;
                    mParentList.refresh();
                }
            });

            return mRootViewSmall;
        }

    }
}
