/*
 * Shows a header text above or beside a body text, as laid out in text_with_header, read from the
 * header and text XML attributes and changeable through the setters and getters.
 */
package callavel.ru.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import callavel.ru.R;

public class TextViewHeader extends LinearLayout {

    private TextView tvHeader;
    private TextView tvText;

    public TextViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read and recycled before inflating, and only applied once both text
        // views have been found.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.TextViewHeader, 0, 0);
        String header = attr.getString(R.styleable.TextViewHeader_header);
        String text = attr.getString(R.styleable.TextViewHeader_text);
        attr.recycle();
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.text_with_header, this, true);
        final LinearLayout topLayout = (LinearLayout)getChildAt(0);
        // The text views are found by scanning the top layout's children for the header_layout and
        // content_layout ids and taking the first child of each; a container without its id leaves
        // that field null.
        for(int i=0;i<topLayout.getChildCount();i++) {
            if(topLayout.getChildAt(i).getId() == R.id.header_layout)
                tvHeader = (TextView)((LinearLayout)topLayout.getChildAt(i)).getChildAt(0);
            if(topLayout.getChildAt(i).getId() == R.id.content_layout)
                tvText = (TextView)((LinearLayout)topLayout.getChildAt(i)).getChildAt(0);
        }

        tvHeader.setText(header);
        tvText.setText(text);
    }
    /**
     * Inflates nothing and leaves both text fields null, while the setters and getters rely on the
     * fields that only the attribute constructor sets.
     */
    public TextViewHeader(Context context) {
        super(context, null);
    }

    public void setHeader(String header) {
        tvHeader.setText(header);
    }
    public void setText(String text) {
        tvText.setText(text);
    }

    public String getHeader() {
        return tvHeader.getText().toString();
    }
    public String getText() {
        return tvText.getText().toString();
    }

}
