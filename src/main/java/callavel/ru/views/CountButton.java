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

/**
 * Compound view showing a count above a title, inflated from the count_button layout; count and
 * title come from the CountButton styleable attributes.
 */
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
     * Throws NumberFormatException when the count text is empty or not an integer, for example
     * when no count attribute was set.
     */
    public int getCount() {return Integer.valueOf(tvCount.getText().toString());}

    public CountButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.count_button, this, true);
        layout = (RelativeLayout)getChildAt(0);

        if (attrs != null) {
            // Index 0 is read as the count and index 1 as the title, so the attribute order in the
            // CountButton styleable must stay the same.
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CountButton, 0, 0);
            String count = attr.getString(0);
            String title= attr.getString(1);

            // The text views are looked up only when attrs is non-null; with null attrs setTitle
            // and setCount hit null fields.
            tvCount = (TextView)layout.findViewById(R.id.tvCount);
            tvTitle = (TextView)layout.findViewById(R.id.tvTitle);
            tvCount.setText(count);
            tvTitle.setText(title);
        }
    }

    /**
     * This constructor never looks up the text views, so setTitle, setCount and the getters fail
     * on an instance built with it.
     */
    public CountButton(Context context) {
        super(context, null);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.count_button, this);
        layout = (RelativeLayout)getChildAt(0);
    }

    private OnClickListener mOnClick;
    @Override
    public void setOnClickListener(OnClickListener onClick) {
        // Passing null is rejected, so a listener cannot be cleared through this method.
        if (onClick == null) throw new NullPointerException("onClick is null");
        mOnClick = onClick;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // UP fires the click even when the finger slid off the view, because the touch
                // position is never checked.
                if (mOnClick != null) mOnClick.onClick(this);
                break;
            default:
                return super.onTouchEvent(event);
        }

        return true;
    }

}
