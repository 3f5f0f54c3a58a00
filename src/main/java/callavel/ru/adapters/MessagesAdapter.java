/*
 * Renders a conversation as a paged list of messages, choosing one of two row layouts per message.
 * A message is outgoing when its uid matches the stored uid, and incoming otherwise. Incoming rows
 * show the interlocutor's avatar and name, outgoing rows the current user's stored avatar and
 * name, each with the message time. Messages live in PagingBaseAdapter's items, and addItem
 * appends new ones at the end.
 */
package callavel.ru.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.paging.listview.PagingBaseAdapter;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.api.ApiMessage;
import callavel.ru.api.ApiProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessagesAdapter extends PagingBaseAdapter<ApiMessage> {

    private Context mContext;
    /**
     * Must be set before any incoming row is drawn, since those rows read its avatar and name.
     */
    private ApiProfile interlocutor;
    /**
     * View type values returned by getItemViewType; they must stay within 0 to getViewTypeCount()
     * minus one.
     */
    private final static int MESSAGE_IN = 0;
    private final static int MESSAGE_OUT = 1;

    public MessagesAdapter(Context c) {
        mContext = c;
    }
    public MessagesAdapter(Context c, List<ApiMessage> messages) {
        super(messages);
        mContext = c;
    }
    public void setInterlocutor(ApiProfile interlocutor) {
        this.interlocutor = interlocutor;
    }
    public ApiProfile getInterlocutor() {
        return interlocutor;
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        ApiMessage message = (ApiMessage) getItem(position);
        // Outgoing means sent by the logged-in user, whose uid is kept in settings.
        return (message.uid.equals(SettingsActivity.getStringValue("uid")))
                ? MESSAGE_OUT : MESSAGE_IN;
    }

    /**
     * Null items are ignored; others go to the end and trigger a redraw.
     */
    public void addItem(ApiMessage item) {
        if(item == null)
            return;
        this.items.add(item);
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        ApiMessage message = (ApiMessage) getItem(position);
        Date d = new Date();
        // created is in seconds and is multiplied by 1000 for Date, so 3600 becomes 3600000 ms,
        // one hour after the epoch.
        d.setTime(Long.valueOf(message.created) * 1000);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");
        // Both branches fill the same ViewHolder fields from different view ids, so the message
        // text set after the switch works for either layout.
        switch (getItemViewType(position)) {
            case MESSAGE_IN:
                if(convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.message_in_item_layout, null);
                    holder.userAvatar = (ImageView) convertView.findViewById(R.id.messageInSenderAvatar);
                    holder.userName = (TextView) convertView.findViewById(R.id.messageInSenderName);
                    holder.message = (TextView) convertView.findViewById(R.id.messageInText);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                App.getImageLoader().displayImage("http://www.media-host.example" + interlocutor.avatar, holder.userAvatar);
                // The incoming header puts the name before the time, while the outgoing one puts
                // the time before the name.
                holder.userName.setText(interlocutor.name + " " + format.format(d));
                break;
            case MESSAGE_OUT:
                if(convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.message_out_item_layout, null);
                    holder.userAvatar = (ImageView) convertView.findViewById(R.id.messageOutSenderAvatar);
                    holder.userName = (TextView) convertView.findViewById(R.id.messageOutSenderName);
                    holder.message = (TextView) convertView.findViewById(R.id.messageOutText);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                App.getImageLoader().displayImage("http://www.media-host.example" + SettingsActivity.getStringValue("user_avatar"),
                        holder.userAvatar);
                holder.userName.setText(format.format(d) + " " + SettingsActivity.getStringValue("user_name"));
                break;
        }
        holder.message.setText(message.message);
        Log.d("DEBUG", "current position " + String.valueOf(position));
        return convertView;
    }
    private static class ViewHolder {
        ImageView userAvatar;
        TextView userName;
        TextView message;
    }
}
