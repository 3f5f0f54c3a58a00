/*
 * Pages through materials one per screen, building each page's detail fragment from that
 * material's src. The list is shared with the caller, and fragments for pages out of view are
 * released with their state saved, as FragmentStatePagerAdapter does.
 */
package callavel.ru.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import callavel.ru.api.ApiMaterial;
import callavel.ru.fragments.MaterialsDetailFragment;

import java.util.List;

public class MaterialsPagerAdapter extends FragmentStatePagerAdapter
{
    private List<ApiMaterial> mMaterials;

    @Override
    public int getCount() { return mMaterials.size(); }

    public MaterialsPagerAdapter(Context context, FragmentManager fragManager, List<ApiMaterial> materials) {
        super(fragManager);
        mMaterials = materials;
    }

    @Override
    public Fragment getItem(int position) {
        return MaterialsDetailFragment.newInstance(mMaterials.get(position).src);
    }
}
