package callavel.ru.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView avatars are shown in (filled by the image loader).
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
