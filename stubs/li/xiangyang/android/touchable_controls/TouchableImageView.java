// Stands in for the unserved li.xiangyang UI library: an ImageView that dims while pressed.
package li.xiangyang.android.touchable_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchableImageView extends ImageView {

    public TouchableImageView(Context context) {
        super(context);
    }

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.5f : 1f);
    }
}
