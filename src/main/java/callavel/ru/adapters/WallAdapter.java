/*
 * Displays wall posts in a paged list, each with the author's avatar, name, post time and text,
 * reusing rows through a ViewHolder. Tapping an author's avatar opens that author's profile unless
 * the author is the wall's owner. Opening the logged-in user's own profile first empties the
 * fragment back stack. mCurrentUid holds the uid of the user whose wall is shown.
 */
package callavel.ru.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.paging.listview.PagingBaseAdapter;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.api.ApiWallItem;
import callavel.ru.fragments.ProfileFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WallAdapter extends PagingBaseAdapter<ApiWallItem> {

    private Context mContext;
    private String mCurrentUid;

    /**
     * currentUid must be non-null; an empty value means the logged-in user's own wall, so the
     * stored uid is used instead.
     */
    public WallAdapter(Context context, String currentUid) {
        mContext = context;
        if(currentUid.isEmpty())
            mCurrentUid = SettingsActivity.getStringValue("uid");
        else
            mCurrentUid = currentUid;
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wall_item_layout, null);
            mHolder = new ViewHolder();
            mHolder.userAvatar = (ImageView) convertView.findViewById(R.id.wallUserAvatar);
            mHolder.userName = (TextView) convertView.findViewById(R.id.wallUserName);
            mHolder.message = (TextView) convertView.findViewById(R.id.wallMessage);
            mHolder.messageDate = (TextView) convertView.findViewById(R.id.wallMessageDate);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        App.getImageLoader().displayImage("http://www.media-host.example" + items.get(position).userProfile.avatar,
                mHolder.userAvatar, App.getDisplayOptions());
        mHolder.userName.setText(items.get(position).userProfile.name);
        // created holds seconds as a decimal string; parsing it and multiplying by 1000L gives
        // milliseconds, so "120" becomes 120000, two minutes past the epoch.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm d.MM.yy");
        mHolder.messageDate.setText(
                format.format(new Date(Long.parseLong(items.get(position).created) * 1000L))
        );
        mHolder.message.setText(items.get(position).message);
        // The author id is captured on every bind so a recycled row's listener targets the post it
        // now shows.
        final String id = String.valueOf(items.get(position).userProfile.id);
        mHolder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar of the wall's owner does nothing.
                if(!id.equals(mCurrentUid)) {
                    if(id.equals(SettingsActivity.getStringValue("uid"))) {
                        FragmentActivity activity = (FragmentActivity)mContext;
                        // When the author is the logged-in user, every back stack entry is popped
                        // immediately so their profile replaces the stack instead of piling onto
                        // it.
                        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            activity.getSupportFragmentManager().popBackStackImmediate();
                        }
                    }
                    // The context must be a MainActivity, which performs the fragment switch.
                    Fragment f = new ProfileFragment(id);
                    ((MainActivity)mContext).switchContent(f);
                }
            }
        });
        return convertView;
    }
    private static class ViewHolder {
        ImageView userAvatar;
        TextView userName;
        TextView message;
        TextView messageDate;
    }
}
