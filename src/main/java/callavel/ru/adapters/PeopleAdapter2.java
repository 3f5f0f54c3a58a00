package callavel.ru.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.api.ApiProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * People list (avatar, name, town) sorted by name, with a sticky header per first letter of the
 * name. getItem returns the ApiProfile of the row.
 */
public class PeopleAdapter2 extends BaseAdapter implements StickyListHeadersAdapter {

    private final ArrayList<ApiProfile> mPeople;
    private final LayoutInflater mInflater;

    /**
     * Sorts the given list in place by name, ignoring case, so each letter's rows are together.
     */
    public PeopleAdapter2(Context context, ArrayList<ApiProfile> people) {
        mInflater = LayoutInflater.from(context);
        mPeople = people;
        Collections.sort(mPeople, new Comparator<ApiProfile>() {
            @Override
            public int compare(ApiProfile lhs, ApiProfile rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
    }

    @Override
    public int getCount() {
        return mPeople.size();
    }

    @Override
    public Object getItem(int position) {
        return mPeople.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mPeople.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.people_row, parent, false);
            holder = new RowHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.peopleRowAvatar);
            holder.name = (TextView) convertView.findViewById(R.id.peopleRowName);
            holder.town = (TextView) convertView.findViewById(R.id.peopleRowTown);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        ApiProfile profile = mPeople.get(position);
        holder.name.setText(profile.name);
        holder.town.setText(profile.town);
        // The avatar path is relative to the image host, as for the profile photo.
        App.getImageLoader().displayImage("http://www.profile-host.example" + profile.avatar, holder.avatar,
                App.getDisplayOptions());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.people_header, parent, false);
        TextView letter = (TextView) convertView.findViewById(R.id.peopleHeaderText);
        letter.setText(String.valueOf(firstLetter(position)));
        return convertView;
    }

    /**
     * Rows whose names start with the same letter (case ignored) share one header.
     */
    @Override
    public long getHeaderId(int position) {
        return firstLetter(position);
    }

    private char firstLetter(int position) {
        return Character.toUpperCase(mPeople.get(position).name.charAt(0));
    }

    private static class RowHolder {
        ImageView avatar;
        TextView name;
        TextView town;
    }
}
