/*
 * Stand-in for QuickAction's ActionItem (net.londatiga.android.ActionItem, Lorensius Londa).
 * A small replacement written from the app's callers (ObjectCard): one entry of a QuickAction.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Fields have no getters or setters here, unlike the library's ActionItem.
 */
public class ActionItem {

    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
