/*
 * Extends the base row holder with an additional-info text view and an object avatar.
 */
package callavel.ru.adapters.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ObjectViewHolder extends BaseViewHolder  {
    public TextView mAdditionalInfo;
    public ImageView mObjectAvatar;
}
