/*
 * A ListView whose contents come from a MergeAdapter supplied by the caller. The caller sets the
 * adapter, adds child adapters and text group headers in display order, and then calls
 * finalizeAdapter to attach it. The scrolling cache is turned off except in the layout editor.
 */
package io.pov.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import io.pov.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsListView extends ListView {
    private static final String TAG = ContactsListView.class.getSimpleName();

    private MergeAdapter mergeAdapter;

    private final List<BaseAdapter> adapters = new ArrayList<BaseAdapter>();
    private final List<String> groups = new ArrayList<String>();

    public ContactsListView(Context context) {
        super(context);
        init();
    }

    public ContactsListView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    private void init(){
        if(!isInEditMode()){
            this.setScrollingCacheEnabled(false);
        }
    }

    /**
     * clear all
     */
    public void clear() {
        // Empties only the two local lists, leaving the merge adapter and its sections as they
        // are.
        adapters.clear();
        groups.clear();
    }

    public MergeAdapter getMergeAdapter() {
        return mergeAdapter;
    }

    public void setMergeAdapter(MergeAdapter adapter) {
        mergeAdapter = adapter;
    }

    /**
     * add an adapter to the list
     * @param adapter the adapter to add
     */
    public void addAdapter(BaseAdapter adapter) {
        // Needs setMergeAdapter first; sections appear in the order they are added.
        mergeAdapter.addAdapter(adapter);
    }

    /**
     * add a list group header
     * @param group the text of the header
     */
    public void addGroup(String group) {
        mergeAdapter.addView(getGroupTitleView(group));
    }

    /**
     * finalize creation of this mergeadapter
     */
    public void finalizeAdapter(){
        this.setAdapter(mergeAdapter);
    }

    public void refreshView() {
    }

    /**
     * Inflates a header row without a parent and puts the group text in its separator_text view.
     */
    private View getGroupTitleView(String group) {
        View row = inflate(getContext(), R.layout.view_contacts_group_row_light, null);
        TextView tv = (TextView)row.findViewById(R.id.separator_text);

        tv.setText(group);

        return row;
    }

}
