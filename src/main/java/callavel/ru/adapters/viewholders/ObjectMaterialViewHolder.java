/*
 * Adds a single material image view to the object row holder.
 */
package callavel.ru.adapters.viewholders;

import android.widget.ImageView;

public class ObjectMaterialViewHolder extends ObjectViewHolder {
    public ImageView mObjectMaterial;

}
