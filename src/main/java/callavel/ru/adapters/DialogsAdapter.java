/*
 * Shows conversation summaries in a list, reusing rows through a ViewHolder kept in each view's
 * tag. Each ApiDialog row gets the other party's avatar and name, the last message and its time,
 * and sometimes the current user's stored avatar. Tapping the partner avatar opens that user's
 * profile through the hosting MainActivity.
 */
package callavel.ru.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.api.ApiDialog;
import callavel.ru.fragments.ProfileFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DialogsAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ApiDialog> mDialogs;

    /**
     * Leaves mContext and mDialogs null; only the Context constructor gives an adapter that can
     * count or draw rows.
     */
    public DialogsAdapter() {

    }

    public DialogsAdapter(Context c) {
        mContext = c;
        mDialogs = new ArrayList<ApiDialog>();
    }

    /**
     * Appends to the existing rows rather than replacing them, then asks the list to redraw.
     */
    public void addAllItems(ArrayList<ApiDialog> dialogs) {
        mDialogs.addAll(dialogs);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDialogs.size();
    }

    @Override
    public Object getItem(int position) {
        return mDialogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_item_layout, null);
            holder = new ViewHolder();
            holder.userAvatar = (ImageView) convertView.findViewById(R.id.dialogUserAvatar);
            holder.senderAvatar = (ImageView) convertView.findViewById(R.id.dialogSenderUserAvatar);
            holder.onlineIcon = (ImageView) convertView.findViewById(R.id.dialogOnlineIcon);
            holder.userName = (TextView) convertView.findViewById(R.id.dialogUserName);
            holder.message = (TextView) convertView.findViewById(R.id.dialogMessage);
            holder.dateTime = (TextView) convertView.findViewById(R.id.dialogDateTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ApiDialog dialog = (ApiDialog) getItem(position);
        Date d = new Date();
        // created is in seconds; multiplying by 1000 gives the milliseconds Date expects, so 90
        // becomes 90000, one and a half minutes past the epoch.
        d.setTime(Long.valueOf(dialog.created) * 1000);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");

        holder.userName.setText(dialog.from_name);
        holder.message.setText(dialog.last_message);
        holder.dateTime.setText(format.format(d));
        App.getImageLoader().displayImage("http://www.media-host.example" + dialog.from_avatar,
                holder.userAvatar, App.getDisplayOptions());

        // The sender avatar is hidden when the dialog owner equals the other party's id, or when
        // no avatar is stored for the current user; otherwise it shows the stored avatar path on
        // the media host.
        if(dialog.owner.equals(dialog.from_id)
                || SettingsActivity.getStringValue("user_avatar").isEmpty()) {
            holder.senderAvatar.setVisibility(View.GONE);
        } else {
            holder.senderAvatar.setVisibility(View.VISIBLE);
            App.getImageLoader().displayImage("http://www.media-host.example" + SettingsActivity.getStringValue("user_avatar"),
                    holder.senderAvatar, App.getDisplayOptions());
        }
        // The listener is set on every bind so a recycled row opens the profile for the dialog it
        // now shows; the cast requires the context to be a MainActivity.
        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = new ProfileFragment(dialog.from_id);
                ((MainActivity)mContext).switchContent(f);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView userAvatar;
        ImageView senderAvatar;
        ImageView onlineIcon;
        TextView userName;
        TextView message;
        TextView dateTime;
    }
}
