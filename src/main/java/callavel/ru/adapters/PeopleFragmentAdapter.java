/*
 * Provides a two-tab pager for a user's followers and followings, making each tab's fragment from
 * its position and the user id. Titles are read once from string resources in the same order as
 * the tabs.
 */
package callavel.ru.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import callavel.ru.R;
import callavel.ru.fragments.PeopleFragment;

public class PeopleFragmentAdapter extends FragmentPagerAdapter {

    private String[] titles;
    private Context mContext;
    private String mUid;

    public PeopleFragmentAdapter(String uid, FragmentManager fm, Context context) {
        super(fm);
        titles = new String[] { context.getString(R.string.people_followers),
                context.getString(R.string.people_followings)};
        mContext = context;
        mUid = uid;
    }

    @Override
    public Fragment getItem(int position) {
        return PeopleFragment.newInstance(position, mUid, mContext);
    }

    @Override
    public int getCount() {
        // Fixed at two to match the titles array, which getPageTitle indexes by position.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
