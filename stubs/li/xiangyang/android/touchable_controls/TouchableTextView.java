// Stands in for the unserved li.xiangyang UI library: a TextView that dims while pressed.
package li.xiangyang.android.touchable_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TouchableTextView extends TextView {

    public TouchableTextView(Context context) {
        super(context);
    }

    public TouchableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.5f : 1f);
    }
}
