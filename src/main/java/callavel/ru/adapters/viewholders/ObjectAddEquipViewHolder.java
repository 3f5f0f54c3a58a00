/*
 * Adds equipment type and equipment avatar image views to the object row holder.
 */
package callavel.ru.adapters.viewholders;

import android.widget.ImageView;

public class ObjectAddEquipViewHolder extends ObjectViewHolder {
    public ImageView mNewsEquipType;
    public ImageView mNewsEquipAvatar;

}
