// Stands in for the unserved li.xiangyang UI library: a dialog that picks from two linked columns.
package li.xiangyang.android.midialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Title and two single-choice columns side by side, each under an optional label. Picking a row
 * reports onChange(column, row) with columns counted from 1, so the caller can refill column 2
 * from column 1; the confirm button reports onDone(row1, row2).
 */
public class Select2Dialog extends BaseDialog {

    public interface IListener {
        void onCancel();

        void onChange(int i, int j);

        void onDone(int i, int j);
    }

    private IListener listener;
    private final ListView list1;
    private final ListView list2;
    private final List<String> items1 = new ArrayList<>();
    private final List<String> items2 = new ArrayList<>();
    private final ArrayAdapter<String> adapter1;
    private final ArrayAdapter<String> adapter2;
    private int selected1;
    private int selected2;

    public Select2Dialog(Context context, IListener listener, String title, String label1, String label2) {
        super(context);
        this.listener = listener;
        setTitle(title);

        LinearLayout columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        adapter1 = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items1);
        adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items2);
        list1 = addColumn(columns, label1, adapter1, 1);
        list2 = addColumn(columns, label2, adapter2, 2);
        body.addView(columns);

        addCancelButton(context.getText(android.R.string.cancel));
        addButton(context.getText(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (Select2Dialog.this.listener != null) {
                    Select2Dialog.this.listener.onDone(selected1, selected2);
                }
            }
        });
    }

    private ListView addColumn(LinearLayout columns, String label, ArrayAdapter<String> adapter, final int column) {
        LinearLayout col = new LinearLayout(getContext());
        col.setOrientation(LinearLayout.VERTICAL);
        TextView txtLabel = new TextView(getContext());
        setText(txtLabel, label);
        col.addView(txtLabel);
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (column == 1) {
                    selected1 = position;
                } else {
                    selected2 = position;
                }
                if (listener != null) {
                    listener.onChange(column, position);
                }
            }
        });
        col.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)));
        columns.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return list;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /** Fills column 1 and selects the given row (without reporting onChange). */
    public void setItems(List<String> items, int selected) {
        selected1 = fill(list1, adapter1, items1, items, selected);
    }

    /** Fills column 2 and selects the given row (without reporting onChange). */
    public void setItems2(List<String> items, int selected) {
        selected2 = fill(list2, adapter2, items2, items, selected);
    }

    private static int fill(ListView list, ArrayAdapter<String> adapter, List<String> target, List<String> items, int selected) {
        target.clear();
        if (items != null) {
            target.addAll(items);
        }
        adapter.notifyDataSetChanged();
        int pos = Math.max(0, Math.min(selected, target.size() - 1));
        if (!target.isEmpty()) {
            list.setItemChecked(pos, true);
            list.setSelection(pos);
        }
        return pos;
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
