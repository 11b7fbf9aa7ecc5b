/*
 * Shows a status row made of a title and a state text, inflated from a left or a right layout. An
 * error adds an icon to the title on the side matching that layout and marks the view selected.
 * The title comes from an XML attribute. setState, setInfoState and setProcess update the state
 * text, and reinit restores the unset look.
 */
package com.renrevex.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrerix.helper.Tool;
import com.renrevex.app.R;

public class SystemStateView extends RelativeLayout {

    TextView tv_title;
    TextView tv_state;

    /**
     * Caller-defined tag, set through setIndex, which returns this for chaining.
     */
    public int index;
    boolean left = true;

    public SystemStateView setIndex(int index){
        this.index = index;
        return this;
    }

    public SystemStateView(Context context) {
        super(context);
        init(context,null);
    }

    public SystemStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public SystemStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs){
        String name = "";
        // Attributes are read before inflating because stateLeft picks the layout; without
        // attributes the left layout and an empty title are used.
        if(attrs != null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SystemStateView);
            name = typedArray.getString(R.styleable.SystemStateView_stateTitle);
            left = typedArray.getBoolean(R.styleable.SystemStateView_stateLeft,true);
            // A TypedArray has to be recycled once its values are read.
            typedArray.recycle();
        }
        View view = inflate(getContext(),left ? R.layout.item_systemstate_left : R.layout.item_systemstate_right,this);
        tv_title = (TextView) view.findViewById(R.id.tv_title);

        tv_title.setTextColor(Color.parseColor("#804A4A4A"));

        tv_state = (TextView) view.findViewById(R.id.tv_state);

        tv_title.setText(name);
    }

    /**
     * Restores a freshly built row: fixed title colour, no icon, empty state text, not selected.
     */
    public void reinit(){
        tv_title.setTextColor(Color.parseColor("#804A4A4A"));
        tv_title.setCompoundDrawables(null,null,null,null);
        tv_state.setText("");

        setSelected(false);
    }

    /**
     * Both texts take colours from Tool.createColorStateList, replacing the fixed title colour set
     * in init and reinit.
     */
    public void initColor(){
        tv_title.setTextColor(Tool.createColorStateList("#4A4A4A", "#E72020"));
        tv_state.setTextColor(Tool.createColorStateList("#4A4A4A", "#E72020"));
    }

    public void setState(String info,boolean isError){
        // A healthy state shows "normal" and ignores info; an error shows info itself.
        tv_state.setText(!isError ? "normal" : info);
        if(isError){
            if(left) tv_title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_warn_small), null,null,null);
            else tv_title.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_warn_small),null);
            // The row stays selected until a non-error call or reinit clears it.
            setSelected(true);
        }else{
            tv_title.setCompoundDrawables(null,null,null,null);
            setSelected(false);
        }
    }

    public void setInfoState(String info, boolean isError){
        // Unlike setState, the text is always "error" or "normal" and the icon is the info icon
        // rather than the warning one.
        tv_state.setText(isError ? "error" : "normal");
        if(isError){
            if(left) tv_title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_info), null,null,null);
            else tv_title.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_info),null);
            setSelected(true);
        }else{
            tv_title.setCompoundDrawables(null,null,null,null);
            setSelected(false);
        }
    }

    public void setProcess(String process){
        // Changes only the state text; icon and selection are left as they were.
        tv_state.setText(process);
    }

}
