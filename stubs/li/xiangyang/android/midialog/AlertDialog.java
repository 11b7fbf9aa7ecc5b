// Stands in for the unserved li.xiangyang UI library: a message dialog with one button.
package li.xiangyang.android.midialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Title, message and a single button; the button closes the dialog and calls onDone. */
public class AlertDialog extends BaseDialog {

    public interface IListener {
        void onDone();
    }

    private IListener listener;
    private final TextView txtMessage;
    private final Button btnDone;

    public AlertDialog(Context context) {
        this(context, null, null, null);
    }

    public AlertDialog(Context context, IListener listener, String title, String message) {
        super(context);
        this.listener = listener;
        setTitle(title);
        txtMessage = addMessage(message);
        btnDone = addButton(context.getText(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (AlertDialog.this.listener != null) {
                    AlertDialog.this.listener.onDone();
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

    public void setButtonText(String text) {
        btnDone.setText(text);
    }
}
