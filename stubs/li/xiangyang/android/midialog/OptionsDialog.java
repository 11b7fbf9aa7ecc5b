// Stands in for the unserved li.xiangyang UI library: a single-choice list dialog.
package li.xiangyang.android.midialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** Title and one radio button per option, the given one checked; picking one closes the dialog. */
public class OptionsDialog extends BaseDialog {

    public interface IListener {
        void onSelected(int i, String v);

        void onCancel();
    }

    private final IListener listener;

    public OptionsDialog(Context context, IListener listener, String title, int selected, final String[] options) {
        super(context);
        this.listener = listener;
        setTitle(title);
        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < options.length; i++) {
            final int index = i;
            RadioButton rb = new RadioButton(context);
            rb.setId(View.generateViewId());
            rb.setText(options[i]);
            rb.setTextSize(16);
            rb.setPadding(rb.getPaddingLeft(), dp(8), rb.getPaddingRight(), dp(8));
            group.addView(rb, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
            if (i == selected) {
                rb.setChecked(true);
            }
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (OptionsDialog.this.listener != null) {
                        OptionsDialog.this.listener.onSelected(index, options[index]);
                    }
                }
            });
        }
        body.addView(group);
        addCancelButton(context.getText(android.R.string.cancel));
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
