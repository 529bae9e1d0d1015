/*
 * Adapts a list of Pov items to feed rows, each holding one PovView. getView reuses rows through a
 * tagged ViewHolder, binds the pov, and then replaces the row's click handlers so they refer to
 * that pov. Likes send an analytics event, share and pov taps go to optional listeners, and a
 * header tap opens the author's profile. refill swaps in a new list and asks attached views to
 * redraw.
 */
package io.pov.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.analytics.tracking.android.EasyTracker;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.activities.ProfileActivity;
import io.pov.data.Contact;
import io.pov.data.Pov;

import java.util.List;

public class FeedAdapter extends BaseAdapter {
    private DefaultActivity activity;
    private List<Pov> povs;
    private LayoutInflater inflater;

    private OnShareClickListener onShareClickListener;
    private OnPovClickListener onPovClickListener;

    public FeedAdapter(DefaultActivity act, List<Pov> data) {
        activity = act;
        povs = data;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void refill(List<Pov> newPovs){
        povs = newPovs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, from the constructor or refill, counts as zero rows.
        return povs == null ? 0: povs.size();
    }

    @Override
    public Pov getItem(int position) {
        return povs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item across refill.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Pov pov = getItem(position);

        ViewHolder viewHolder;
        // Reuses a row only if it carries a holder; otherwise inflates a new one without a parent
        // and tags it.
        if(convertView != null && convertView.getTag() != null){
            viewHolder = (ViewHolder)convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.feed_list_row, null);

            viewHolder = new ViewHolder();
            viewHolder.povView = (PovView)convertView.findViewById(R.id.feed_pov_view);
            convertView.setTag(viewHolder);
        }

        if(viewHolder.povView.getTag() != null)
            viewHolder.povView.setConvertView(viewHolder.povView);

        // The static width is taken from the list's width on the first bind where it is still
        // zero, and every PovView then shares it. For example, a 720-pixel list sets it to 720. If
        // the list has no width yet, it stays zero and a later bind tries again.
        if(PovView.imageWrapperWidth == 0)
            PovView.imageWrapperWidth = parent.getWidth();

        viewHolder.povView.setPov(pov, true);

        hookEventTracking(viewHolder.povView, pov);

        return convertView;
    }

    public void setOnShareClickListener(OnShareClickListener listener){
        onShareClickListener = listener;
    }

    public void setOnPovClickListener(OnPovClickListener listener){
        onPovClickListener = listener;
    }

    /**
     * Called on every bind so each handler captures the pov now at this position, rather than one
     * from an earlier bind of the reused row.
     */
    private void hookEventTracking(PovView pv, final Pov pov) {
        pv.setOnLikeClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("Feed", "Like", null, 0L);
            }
        });
        pv.setOnShareClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onShareClickListener != null)
                    onShareClickListener.onShareClick(pov);
            }
        });
        pv.setOnHeaderClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Contact from the pov's author id, name and avatar urls, with all six
                // boolean flags false.
                ProfileActivity.show(activity, new Contact(pov.author_id, pov.author_name, pov.author_avatar_url, pov.author_avatar_large_url, false, false, false, false, false, false));
            }
        });
        pv.setOnPovClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onPovClickListener != null)
                    onPovClickListener.onPovClick(pov);
            }
        });
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Pov> getPovs(){
        return povs;
    }

    public interface OnShareClickListener{
        public void onShareClick(Pov pov);
    }

    public interface OnPovClickListener{
        public void onPovClick(Pov pov);
    }

    public class ViewHolder {
        public PovView povView;
    }
}
