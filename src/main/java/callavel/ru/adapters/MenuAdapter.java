package callavel.ru.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.fragments.MenuFragment;

/**
 * Rows of the sliding menu: an icon and a title. A row with an iconUrl (the profile row) loads
 * its icon, the user's avatar, through the image loader; the others show their icon resource.
 */
public class MenuAdapter extends ArrayAdapter<MenuFragment.MenuItem> {

    public MenuAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_row, parent, false);

        MenuFragment.MenuItem item = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.menuRowIcon);
        TextView title = (TextView) convertView.findViewById(R.id.menuRowTitle);

        title.setText(item.title);
        if (item.iconUrl != null && !item.iconUrl.isEmpty()) {
            // The avatar path is relative to the image host, as for the profile photo.
            App.getImageLoader().displayImage("http://www.profile-host.example" + item.iconUrl, icon,
                    App.getDisplayOptions());
        } else {
            // A recycled row may still be loading the avatar; that load must not land here.
            App.getImageLoader().cancelDisplayTask(icon);
            icon.setImageResource(item.iconRes);
        }
        return convertView;
    }
}
