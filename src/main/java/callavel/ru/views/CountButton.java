/*
 * Shows a number and a title in two text views taken from the inflated count_button layout, filled
 * either from the XML attributes count and countTitle or through the setters. Clicks do not go
 * through the base view's click handling: setOnClickListener only stores the listener, and
 * onTouchEvent calls it itself when a touch is lifted inside the view's bounds.
 */
package callavel.ru.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callavel.ru.R;

public class CountButton extends LinearLayout {
    private RelativeLayout layout;
    private TextView tvCount;
    private TextView tvTitle;

    public void setTitle(String title) {
        tvTitle.setText(title);
    }
    public String getTitle() {
        return tvTitle.getText().toString();
    }
    public void setCount(int count) {tvCount.setText(String.valueOf(count));}
    /**
     * Parses the displayed text back into a number, so it works only while the count view holds
     * digits; an empty or non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public int getCount() {return Integer.valueOf(tvCount.getText().toString());}

    public CountButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.count_button, this, true);
        // Inflating with attachToRoot adds the layout's root as this view's first child, which is
        // why child 0 is the RelativeLayout holding both text views.
        layout = (RelativeLayout)getChildAt(0);
        tvCount = (TextView)layout.findViewById(R.id.tvCount);
        tvTitle = (TextView)layout.findViewById(R.id.tvTitle);

        if (attrs != null) {
            // Both strings are read before recycle, since the TypedArray must not be used after it
            // is returned to the pool.
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CountButton, 0, 0);
            String count = attr.getString(R.styleable.CountButton_count);
            String title= attr.getString(R.styleable.CountButton_countTitle);
            attr.recycle();

            // A missing attribute gives a null string here, which leaves that text view empty.
            tvCount.setText(count);
            tvTitle.setText(title);
        }
    }

    public CountButton(Context context) {
        super(context, null);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With a non-null root this two-argument inflate attaches to this view, the same as the
        // attribute constructor's explicit true.
        layoutInflater.inflate(R.layout.count_button, this);
        layout = (RelativeLayout)getChildAt(0);
        tvCount = (TextView)layout.findViewById(R.id.tvCount);
        tvTitle = (TextView)layout.findViewById(R.id.tvTitle);
    }

    private OnClickListener mOnClick;
    @Override
    public void setOnClickListener(OnClickListener onClick) {
        // Clicks cannot be cleared by passing null; the listener can only be replaced.
        if (onClick == null) throw new NullPointerException("onClick is null");
        mOnClick = onClick;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // UP fires the click only when the finger is lifted over the view.
                if (mOnClick != null && event.getX() >= 0 && event.getY() >= 0
                        && event.getX() < getWidth() && event.getY() < getHeight()) mOnClick.onClick(this);
                break;
            default:
                return super.onTouchEvent(event);
        }

        return true;
    }

}
