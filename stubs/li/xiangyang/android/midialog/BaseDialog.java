// Stands in for the unserved li.xiangyang UI library: the shared frame of its dialogs (title, body, button row), built in code.
package li.xiangyang.android.midialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain Dialog laid out as: title, body, a row of buttons. Subclasses add their views to
 * {@link #body} and their buttons with {@link #addButton}.
 */
abstract class BaseDialog extends Dialog {

    protected final TextView txtTitle;
    protected final LinearLayout body;
    protected final LinearLayout buttons;

    BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMinimumWidth(dp(280));
        root.setPadding(dp(20), dp(16), dp(20), dp(8));

        txtTitle = new TextView(context);
        txtTitle.setTextSize(18);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        txtTitle.setVisibility(View.GONE);
        root.addView(txtTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(12), 0, dp(12));
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        // The back key (when cancelable) counts as the cancel button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelled();
            }
        });
    }

    /** Called once when the dialog is cancelled by its cancel button or the back key. */
    protected void onCancelled() {
    }

    @Override
    public void setTitle(CharSequence title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Adds a button to the button row, in order; the row hides while it has none. */
    protected Button addButton(CharSequence text, View.OnClickListener l) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(l);
        buttons.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    /** A button that closes the dialog and calls onCancelled() at once. */
    protected Button addCancelButton(CharSequence text) {
        return addButton(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCancelled();
            }
        });
    }

    /** A message line in the body. */
    protected TextView addMessage(CharSequence message) {
        TextView t = new TextView(getContext());
        t.setTextSize(15);
        setText(t, message);
        body.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return t;
    }

    static void setText(TextView t, CharSequence text) {
        t.setText(text);
        t.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    protected int dp(int v) {
        return Math.round(v * getContext().getResources().getDisplayMetrics().density);
    }
}
