/*
 * Compound view that inflates a rounded-tab layout holding a title, a description and a grid.
 * setContent fills them from a ClassifyType. The grid's items come from its item list, and taps
 * pass the tapped ClassifyItem to an IItemClickListener. Every constructor inflates the layout and
 * looks up the three child views first, so setContent can rely on those fields.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;

import java.util.List;

/**
 * 显示分类标签的控件
 */

public class ClassifyRoundedTab extends LinearLayout {
    private TextView titleTextView;//标题
    private TextView descriptionTextView;//描述
    private GridView contentListView;
    /**
     * Set by setContent and read at click time, so the listener from the latest setContent call is
     * the one used.
     */
    private IItemClickListener<ClassifyItem> itemClickListener;

    public ClassifyRoundedTab(Context context) {
        super(context);
        // All three constructors run the same setup, so the child view fields are set however the
        // view is created.
        setControls(context);
    }

    public ClassifyRoundedTab(Context context, AttributeSet attrs){
        super(context, attrs);
        setControls(context);
    }

    public ClassifyRoundedTab(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setControls(context);
    }

    public void setContent(Context context, ClassifyType type, IItemClickListener<ClassifyItem> clickListener){
        // A null type leaves the view unchanged, including any listener from an earlier call.
        if(type == null){
            return;
        }
        itemClickListener = clickListener;

        titleTextView.setText(type.getName());
        descriptionTextView.setText(type.getDescription());

        List<ClassifyItem> list = type.getItems();
        // If the item list is null, the grid keeps whatever adapter it had before, if any.
        if(list != null){
            GridViewBaseAdapter<ClassifyItem> adapter = new GridViewBaseAdapter<ClassifyItem>(list, context);
            contentListView.setAdapter(adapter);
            contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // clickListener must be non-null whenever the grid has items, since it is
                    // invoked here without a check.
                    itemClickListener.click((ClassifyItem)parent.getItemAtPosition(position));
                }
            });
        }

    }

    private void setControls(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this LinearLayout and
        // the findViewById calls below find them.
        inflater.inflate(R.layout.classify_rounded_tab,this, true);

        titleTextView = findViewById(R.id.classify_rounded_title);
        descriptionTextView = findViewById(R.id.classify_rounded_description);
        contentListView = findViewById(R.id.classify_rounded_list);
    }
}
