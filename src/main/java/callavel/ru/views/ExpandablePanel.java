package callavel.ru.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import callavel.ru.R;

/**
 * LinearLayout with a handle and a content view, named by the handle and content attributes
 * (ids of descendants). The content starts hidden; a click on the handle shows or hides it and
 * tells the OnExpandListener.
 */
public class ExpandablePanel extends LinearLayout {

    public interface OnExpandListener {
        void onExpand(View handle, View content);
        void onCollapse(View handle, View content);
    }

    private final int mHandleId;
    private final int mContentId;
    private View mHandle;
    private View mContent;
    private boolean mExpanded = false;
    private OnExpandListener mListener;

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel);
        mHandleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
        mContentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);
        mContent.setVisibility(View.GONE);
        mHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExpanded) {
                    mContent.setVisibility(View.GONE);
                    mExpanded = false;
                    if (mListener != null)
                        mListener.onCollapse(mHandle, mContent);
                } else {
                    mContent.setVisibility(View.VISIBLE);
                    mExpanded = true;
                    if (mListener != null)
                        mListener.onExpand(mHandle, mContent);
                }
            }
        });
    }

    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener;
    }
}
