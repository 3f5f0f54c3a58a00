/*
 * Renders one wall post as a card: it inflates wall_item_layout and fills it with the poster's
 * avatar and name, the post's time and the message text. A fresh view is built on each
 * getCardContent call, so it carries no state besides the post.
 */
package callavel.ru.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavo.cardsui.objects.Card;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.api.ApiWallItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WallCard extends Card {

    private ApiWallItem mItem;

    public WallCard(ApiWallItem item) {
        super();
        mItem = item;
    }

    @Override
    public View getCardContent(Context context) {

        View rootView = LayoutInflater.from(context).inflate(R.layout.wall_item_layout, null);

        ImageView userAvatar = (ImageView)rootView.findViewById(R.id.wallUserAvatar);
        TextView userName = (TextView)rootView.findViewById(R.id.wallUserName);
        TextView messageDate = (TextView)rootView.findViewById(R.id.wallMessageDate);
        TextView message = (TextView)rootView.findViewById(R.id.wallMessage);

        // The avatar field holds a path that is appended to the site host to form the image
        // address.
        App.getImageLoader().displayImage("http://www.app-host.example"+mItem.userProfile.avatar, userAvatar,
                App.getDisplayOptions());
        userName.setText(mItem.userProfile.name);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm d.MM.yy");
        // created holds seconds since the epoch as text and is multiplied by 1000 for Date's
        // milliseconds; the pattern gives hours and minutes, then the day without a leading zero,
        // a two-digit month and a two-digit year, in the device's default time zone.
        messageDate.setText(format.format(new Date(Long.parseLong(mItem.created) * 1000L)));
        message.setText(mItem.message);


        return rootView;
    }
}
