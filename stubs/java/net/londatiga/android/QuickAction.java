/*
 * Stand-in for QuickAction (net.londatiga.android.QuickAction, Lorensius Londa).
 * A small replacement written from the app's callers (ObjectCard), not the library's code: a popup
 * next to the anchor view with one entry (icon and title) per ActionItem, built in code; tapping
 * an entry calls the OnActionItemClickListener and closes the popup.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    private OnActionItemClickListener mItemClickListener;
    private int mItemCount = 0;

    public QuickAction(Context context) {
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(LinearLayout.HORIZONTAL);
        int padding = dp(4);
        mTrack.setPadding(padding, padding, padding, padding);

        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(0xEE333333));
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        final int pos = mItemCount++;
        final int actionId = action.actionId;

        LinearLayout entry = new LinearLayout(mContext);
        entry.setOrientation(LinearLayout.VERTICAL);
        entry.setGravity(Gravity.CENTER);
        int padding = dp(8);
        entry.setPadding(padding, padding, padding, padding);
        entry.setBackgroundResource(android.R.drawable.list_selector_background);
        entry.setClickable(true);

        if (action.icon != null) {
            ImageView icon = new ImageView(mContext);
            icon.setImageDrawable(action.icon);
            entry.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        }
        if (action.title != null) {
            TextView title = new TextView(mContext);
            title.setText(action.title);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            entry.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
                // Every tap on an entry closes the popup in this stub. The library's QuickAction
                // keeps it open when the tapped ActionItem is marked sticky, and this stub's
                // ActionItem has no such flag.
                dismiss();
            }
        });
        mTrack.addView(entry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /** Shows the popup below the anchor (above it when there is no room below). */
    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
