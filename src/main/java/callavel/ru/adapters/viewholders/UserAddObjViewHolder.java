/*
 * Adds an object type image and an object name text view to the object row holder.
 */
package callavel.ru.adapters.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class UserAddObjViewHolder extends ObjectViewHolder {
    public ImageView mNewsObjectType;
    public TextView mNewsObjectName;

}
