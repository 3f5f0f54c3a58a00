/*
 * Holds the photo, message and date-time views that every holder here inherits.
 */
package callavel.ru.adapters.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder {
    public ImageView mNewsUserPhoto;
    public TextView mNewsMessage;
    public TextView mNewsDateTime;
}
