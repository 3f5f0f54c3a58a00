/*
 * Shows the ApiMaterial list passed in the materials extra as swipeable pages, starting at the
 * currentItem extra, with a current/total counter in the action bar. The page listener updates
 * currentPage and invalidates the options menu, so onPrepareOptionsMenu rewrites the counter each
 * time the page changes.
 */
package callavel.ru.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import callavel.ru.R;
import callavel.ru.adapters.MaterialsPagerAdapter;
import callavel.ru.api.ApiMaterial;
import callavel.ru.views.HackyViewPager;

import java.util.ArrayList;

public class MaterialsDetailActivity extends SherlockFragmentActivity
{
    private HackyViewPager mViewPager;
    /**
     * One-based page shown in the counter; countOfPage is the list size, or 0 with no list, which
     * shows 0/0.
     */
    private int currentPage;
    private int countOfPage;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.hacky_view_pager);
        mViewPager = (HackyViewPager) findViewById(R.id.pager);
        ArrayList<ApiMaterial> materials = getIntent().getParcelableArrayListExtra("materials");
        countOfPage = materials != null ? materials.size() : 0;

        if (materials != null)
        {
            mViewPager.setAdapter(new MaterialsPagerAdapter(this, getSupportFragmentManager(), materials));
            mViewPager.setCurrentItem(getIntent().getIntExtra("currentItem", 0));
            // Read back from the pager rather than from the extra, so the counter matches the page
            // actually shown.
            currentPage = mViewPager.getCurrentItem() + 1;
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {

                @Override
                public void onPageSelected(int position)
                {
                    // The position is zero-based: selecting position 4 of 7 pages gives
                    // currentPage 5 and the counter 5/7.
                    currentPage = position + 1;

                    MaterialsDetailActivity.this.supportInvalidateOptionsMenu();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            });

        }
        else
        {
            Log.d("DEBUG", "materials is null");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.menu_test_item);
        // The counter is the ab_text view inside the action view of menu_test_item.
        TextView tv = (TextView) item.getActionView().findViewById(R.id.ab_text);
        tv.setText(String.valueOf(currentPage) + "/" + String.valueOf(countOfPage));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.material_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Up simply finishes this activity and returns to the one that started it.
            MaterialsDetailActivity.this.finish();
            ret = true;
        }
        else
        {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
