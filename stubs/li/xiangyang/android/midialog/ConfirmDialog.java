// Stands in for the unserved li.xiangyang UI library: a question dialog with cancel and confirm buttons.
package li.xiangyang.android.midialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Title, message, a cancel and a confirm button. Cancelling (button or back) calls onCancel. */
public class ConfirmDialog extends BaseDialog {

    public interface IListener {
        void onCancel();

        void onSure();
    }

    private IListener listener;
    private final TextView txtMessage;
    private final Button btnCancel;
    private final Button btnSure;

    public ConfirmDialog(Context context) {
        this(context, null, null, null);
    }

    public ConfirmDialog(Context context, IListener listener, String title, String message) {
        super(context);
        this.listener = listener;
        setTitle(title);
        txtMessage = addMessage(message);
        btnCancel = addCancelButton(context.getText(android.R.string.cancel));
        btnSure = addButton(context.getText(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (ConfirmDialog.this.listener != null) {
                    ConfirmDialog.this.listener.onSure();
                }
            }
        });
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void setMessage(CharSequence message) {
        setText(txtMessage, message);
    }

    public void setButtonText(String cancel, String sure) {
        btnCancel.setText(cancel);
        btnSure.setText(sure);
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
