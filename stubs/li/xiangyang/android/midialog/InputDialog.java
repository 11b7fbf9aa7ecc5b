// Stands in for the unserved li.xiangyang UI library: a dialog that asks for one line of text.
package li.xiangyang.android.midialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Title and a text field (initial text and hint). The confirm button hands the text to onDone and
 * closes the dialog, unless it is set to close manually (then the caller dismisses it).
 */
public class InputDialog extends BaseDialog {

    public interface IListener {
        void onDone(InputDialog dialog, String txt);

        void onCancel();
    }

    private final IListener listener;
    private final EditText edtInput;
    private boolean closeManually;

    public InputDialog(Context context, IListener listener, String title, String text, String hint) {
        super(context);
        this.listener = listener;
        setTitle(title);
        edtInput = new EditText(context);
        edtInput.setSingleLine(true);
        edtInput.setHint(hint);
        if (text != null) {
            edtInput.setText(text);
            edtInput.setSelection(text.length());
        }
        body.addView(edtInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addCancelButton(context.getText(android.R.string.cancel));
        addButton(context.getText(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeManually) {
                    dismiss();
                }
                if (InputDialog.this.listener != null) {
                    InputDialog.this.listener.onDone(InputDialog.this, edtInput.getText().toString());
                }
            }
        });
    }

    /** When true, confirming leaves the dialog open for the caller to dismiss. */
    public void setCloseManually(boolean closeManually) {
        this.closeManually = closeManually;
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
