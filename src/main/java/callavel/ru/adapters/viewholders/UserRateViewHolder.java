/*
 * Adds an array of star image views to the object row holder.
 */
package callavel.ru.adapters.viewholders;

import android.widget.ImageView;

public class UserRateViewHolder extends ObjectViewHolder {
    public ImageView[] mNewsStars;

}
