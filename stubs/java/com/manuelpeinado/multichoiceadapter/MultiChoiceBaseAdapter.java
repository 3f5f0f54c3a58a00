/*
 * Stand-in for MultiChoiceAdapter's ActionBarSherlock flavour
 * (com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter, Manuel Peinado).
 * A small replacement written from the app's callers (MaterialsAdapter, MaterialsFragment), not
 * the library's code: a long press on an item starts an ABS action mode on the
 * SherlockFragmentActivity and checks the item, further taps toggle items (unchecking the last
 * one ends the mode), a tap with no mode active goes to the item click listener. Checked rows
 * are activated and tinted by a highlight foreground (Checkable rows are checked).
 */
package com.manuelpeinado.multichoiceadapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;

import java.util.Set;
import java.util.TreeSet;

public abstract class MultiChoiceBaseAdapter extends BaseAdapter implements ActionMode.Callback,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String BUNDLE_KEY = "mca__selection";
    /** Highlight of a checked row (holo blue, half transparent). */
    private static final int CHECKED_COLOR = 0x8033B5E5;

    private final Set<Long> mCheckedItems = new TreeSet<Long>();
    private AdapterView<? super BaseAdapter> mAdapterView;
    private AdapterView.OnItemClickListener mItemClickListener;
    private ActionMode mActionMode;

    public MultiChoiceBaseAdapter(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            long[] checked = savedInstanceState.getLongArray(BUNDLE_KEY);
            if (checked != null) {
                for (long position : checked) {
                    mCheckedItems.add(position);
                }
            }
        }
    }

    /** Shows this adapter in adapterView and takes over its clicks and long presses. */
    public void setAdapterView(AdapterView<? super BaseAdapter> adapterView) {
        mAdapterView = adapterView;
        adapterView.setOnItemClickListener(this);
        adapterView.setOnItemLongClickListener(this);
        adapterView.setAdapter(this);
        // a selection restored from a saved state comes back with its action mode
        if (!mCheckedItems.isEmpty()) {
            startActionMode();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /** Positions of the checked items. */
    public Set<Long> getCheckedItems() {
        return mCheckedItems;
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public void save(Bundle outState) {
        long[] checked = new long[mCheckedItems.size()];
        int i = 0;
        for (long position : mCheckedItems) {
            checked[i++] = position;
        }
        outState.putLongArray(BUNDLE_KEY, checked);
    }

    public Context getContext() {
        return mAdapterView.getContext();
    }

    protected abstract View getViewImpl(int position, View convertView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getViewImpl(position, convertView, parent);
        boolean checked = mCheckedItems.contains((long) position);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            // drawn over the row's content, so a picture row is tinted as well
            if (!(view.getForeground() instanceof CheckedHighlight)) {
                view.setForeground(new CheckedHighlight());
            }
            view.setActivated(checked);
        }
        return view;
    }

    /** Tinted while the row is activated (checked), transparent otherwise. */
    private static class CheckedHighlight extends StateListDrawable {
        CheckedHighlight() {
            addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(CHECKED_COLOR));
            addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mActionMode != null) {
            toggle(position);
        } else if (mItemClickListener != null) {
            mItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mActionMode == null) {
            startActionMode();
        }
        toggle(position);
        return true;
    }

    private void toggle(int position) {
        long key = position;
        if (!mCheckedItems.remove(key)) {
            mCheckedItems.add(key);
        }
        if (mCheckedItems.isEmpty()) {
            finishActionMode();
        }
        notifyDataSetChanged();
    }

    private void startActionMode() {
        SherlockFragmentActivity activity = (SherlockFragmentActivity) mAdapterView.getContext();
        mActionMode = activity.startActionMode(this);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mCheckedItems.clear();
        notifyDataSetChanged();
    }
}
