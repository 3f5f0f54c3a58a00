/*
 * Shows materials as thumbnails with multi-select, so selected items can be shared or deleted on
 * the server. Sharing sends the full-size addresses as one newline-joined text through a chooser.
 * Deleting sends the selected ids as JSON and blocks the screen with a spinner until the network
 * callback arrives. Only a true result removes those rows from the local list and redraws it. The
 * list is held by reference, so removals here are seen by whoever passed it in.
 */
package callavel.ru.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.api.ApiMaterial;
import callavel.ru.managers.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaterialsAdapter extends MultiChoiceBaseAdapter {

    private List<ApiMaterial> mMaterials;
    private Gson mGson;

    /**
     * When materials is null the list stays null, and setMaterials must be called before the
     * adapter is counted or drawn.
     */
    public MaterialsAdapter(Bundle savedInstanceState, Context context, List<ApiMaterial> materials) {
        super(savedInstanceState);
        if (materials != null) {
            mMaterials = materials;
        }
        mGson = new Gson();
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so the caller must trigger the
     * redraw.
     */
    public void setMaterials(List<ApiMaterial> materials) {
        if (materials == null) {
            throw new IllegalArgumentException("materials is set to null");
        } else {
            mMaterials = materials;
        }
    }

    public List<ApiMaterial> getMaterials() {
        return mMaterials;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true starts the action mode with the share and discard actions from the menu
        // resource.
        mode.getMenuInflater().inflate(R.menu.material_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // No changes
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                Log.d("DEBUG", "Share");
                // The full-size addresses, as the detail screen loads them, one per line.
                List<String> addresses = new ArrayList<String>();
                // Checked positions index mMaterials directly, so they are only valid while the
                // list is unchanged.
                for (long pos : getCheckedItems()) {
                    addresses.add("http://www.photo-archive.example" + mMaterials.get((int) pos).src);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", addresses));
                getContext().startActivity(Intent.createChooser(shareIntent, item.getTitle()));
                return true;
            case R.id.menu_discard:
                // The selection is copied because the callback below may run after
                // finishActionMode, at the end of this case, has ended the selection mode.
                final List<Long> checkedItems = new ArrayList<Long>(getCheckedItems());
                List<Integer> deletedItems = new ArrayList<Integer>();
                // Ids go to the server, while the positions are kept for removing rows locally.
                for (long pos : checkedItems) {
                    deletedItems.add(mMaterials.get((int) pos).id);
                    Log.d("DEBUG", "item pos " + String.valueOf(pos));
                }
                final ProgressDialog waiterDialog = new ProgressDialog(getContext());
                // The dialog cannot be cancelled, so the user cannot act on the list until the
                // request answers; both callbacks dismiss it.
                waiterDialog.setCancelable(false);
                waiterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waiterDialog.setIndeterminate(true);
                waiterDialog.setTitle(R.string.progress_dialog_deleting);
                waiterDialog.show();
                // Gson turns the id list into a JSON array such as [4,9] for the request.
                App.getCallaVelAPI().requestMaterialsRemove(mGson.toJson(deletedItems, ArrayList.class),
                        new NetworkManager.NetworkResponse() {
                            @Override
                            public void onResponse(Object result) {
                                waiterDialog.dismiss();
                                // A false result leaves the list untouched.
                                boolean res = (Boolean) result;
                                if(res) {
                                    try {
                                        // remove from the highest position down so earlier removals don't shift later ones
                                        List<Long> sortedPositions = new ArrayList<Long>(checkedItems);
                                        // For positions 1 and 3 in a five-item list, 3 is removed
                                        // first, then 1; in ascending order, removing 1 would
                                        // shift the old item 3 down to 2 and the wrong row would
                                        // go.
                                        Collections.sort(sortedPositions, Collections.<Long>reverseOrder());
                                        for(long pos : sortedPositions) {
                                            mMaterials.remove((int) pos);
                                        }
                                        notifyDataSetChanged();
                                    } catch (IndexOutOfBoundsException e) {
                                        Log.d("DEBUG", "item delete error " + e.getMessage());
                                    } catch (UnsupportedOperationException e) {
                                        Log.d("DEBUG", "item delete error " + e.getMessage());
                                    }
                                }
                            }

                            @Override
                            public void onError(Object err) {
                                waiterDialog.dismiss();
                                if (err != null && err instanceof String) {
                                    Log.d("DEBUG", "error delete material " + err);
                                }
                                else {
                                    Log.d("DEBUG", "error delete material ");
                                }
                            }
                        });
                // Ends selection mode right after sending, without waiting for the server's
                // answer.
                finishActionMode();
                return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return mMaterials.size();
    }

    @Override
    public ApiMaterial getItem(int pos) {
        return mMaterials.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    protected View getViewImpl(int position, View convertView, ViewGroup parent) {

        ImageView imageView;
        // The item layout's root is itself the ImageView, so a recycled view is cast and reused
        // directly.
        if (convertView == null) {
            imageView = (ImageView) LayoutInflater.from(getContext()).inflate(
                    R.layout.material_item, parent, false);
        } else {
            imageView = (ImageView) convertView;
        }
        App.getImageLoader().displayImage("http://www.media-host.example" + getItem(position).thumb, imageView, App.getDisplayOptions());
        return imageView;
    }
}
