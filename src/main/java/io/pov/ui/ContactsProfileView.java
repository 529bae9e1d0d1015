/*
 * Shows one contact's profile panel and lets the user change its best and follow status.
 * setContact stores the contact and starts an asynchronous profile load, whose callback fills the
 * pov row. Toggling best updates the contact and the contacts manager at once. The best or unbest
 * callback then either reports the change to the listener or restores the old flag. Unfriending
 * asks for confirmation, sends a block request, and on success marks the contact as not followed.
 * The context is cast to DefaultActivity throughout.
 */
package io.pov.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.api.BestUserTask;
import io.pov.api.BlockUserTask;
import io.pov.api.ProfileLoaderTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Contact;
import io.pov.data.Pov;
import io.pov.ui.io.pov.ui.popup.PovPopup;
import io.pov.util.Animations;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsProfileView extends LinearLayout{
    private static final String TAG = ContactsProfileView.class.getSimpleName();

    /**
     * Notified only after the server confirms a best or unbest request.
     */
    private OnBestChangedListener onBestChangedListener;

    private Contact contact;
    private Pov pov;
    private PovCard povCard;

    private ImageView povThumb;
    private TextView nopovDescription;
    private TextView povDescription;
    private View povRow;
    private Button bestButton;
    private Button unfriendButton;
    private ProgressBar profileLoader;

    public ContactsProfileView(Context context) {
        super(context, null);

        initView();
    }

    /**
     * Inflates the profile layout into this LinearLayout and wires the click handlers. The
     * thumbnail handler reads the pov field when tapped, so it shows whatever the last load
     * stored.
     */
    private void initView(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_contacts_profile_row, this);

        nopovDescription = (TextView)v.findViewById(R.id.profile_nopov_description);
        povDescription = (TextView)v.findViewById(R.id.profile_pov_description);
        profileLoader = (ProgressBar)v.findViewById(R.id.profile_loader);
        povRow = v.findViewById(R.id.profile_row_2);
        bestButton = (Button)v.findViewById(R.id.profile_best_button);
        unfriendButton = (Button)v.findViewById(R.id.profile_unfriend_button);
        povThumb = (ImageView)v.findViewById(R.id.profile_pov_thumb);

        bestButton.setOnClickListener(onBestClicked);
        unfriendButton.setOnClickListener(onUnfriendClicked);
        povThumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCard(ContactsProfileView.this, pov, 0, 0);
            }
        });
    }

    /**
     * The request is chosen from the flag before it is flipped, so the flag and button change at
     * once, ahead of the server reply. For example, a contact with best false sends best, becomes
     * true and shows the remove label. refreshView(false) redraws without reloading the profile.
     */
    private OnClickListener onBestClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {

            BestUserTask task = new BestUserTask((DefaultActivity) getContext());
            if(contact.best)
                task.unbest(contact, unbestCallback);
            else
                task.best(contact, bestCallback);

            contact.best = !contact.best;
            ((DefaultActivity)getContext()).getContactsManager().update(contact);

            refreshView(false);

        }
    };

    private OnClickListener onUnfriendClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showBlockAlert();
        }
    };

    public void setOnBestChangedListener(OnBestChangedListener listener){
        this.onBestChangedListener = listener;
    }

    /**
     * Only a non-null result whose success field is true clears follow, saves the contact and
     * hides both buttons. A false value, a missing field or a JSON error falls through to the
     * toast.
     */
    private TaskCompleteCallback blockCallback = new TaskCompleteCallback() {
        @Override
        public void onComplete(Object result) {
            try{
                if(result != null && ((JSONObject)result).getBoolean("success")) {
                    contact.follow = false;
                    ((DefaultActivity)getContext()).getContactsManager().update(contact);
                    refreshView(false);
                    return;
                }
            } catch (JSONException e){}

            Toast.makeText(getContext(), "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * On failure the early flip is undone: best goes back to false and is saved, so the button
     * shows the add label again.
     */
    private TaskCompleteCallback bestCallback = new TaskCompleteCallback() {
        @Override
        public void onComplete(Object result) {
            try{
                if(result != null && ((JSONObject)result).getBoolean("success")) {
                    Log.v(TAG, "best callback");
                    if(onBestChangedListener != null)
                        onBestChangedListener.onChanged(contact);
                    return;
                }
            } catch (JSONException e){}

            Toast.makeText(getContext(), "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
            contact.best = false;
            ((DefaultActivity)getContext()).getContactsManager().update(contact);
            refreshView(false);
        }
    };

    /**
     * The same flow for removal; on failure best is set back to true.
     */
    private TaskCompleteCallback unbestCallback = new TaskCompleteCallback() {
        @Override
        public void onComplete(Object result) {
            try{
                if(result != null && ((JSONObject)result).getBoolean("success")) {
                    if(onBestChangedListener != null)
                        onBestChangedListener.onChanged(contact);
                    return;
                }
            } catch (JSONException e){}

            Toast.makeText(getContext(), "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
            contact.best = true;
            ((DefaultActivity)getContext()).getContactsManager().update(contact);
            refreshView(false);
        }
    };

    /**
     * Refreshes with reloadPov true, so each new contact triggers a profile load.
     */
    public void setContact(Contact c){
        contact = c;
        refreshView(true);
    }

    /**
     * With reloadPov the pov row appears only when the load callback runs; otherwise it is shown
     * at once from the current pov without animation. Button visibility and labels are set
     * immediately in both cases, and a null contact leaves the view unchanged.
     */
    private void refreshView(boolean reloadPov){
        if(contact != null) {
            Log.v(TAG, "refreshView");
            if(reloadPov) {

                TaskCompleteCallback callback = new TaskCompleteCallback() {
                    @Override
                    public void onComplete(Object o) {
                        try{
                            // The load result is an array whose second element is the Pov. A null
                            // result, a short array or a failed cast lands in the catch and shows
                            // a toast instead of the row.
                            Object[] results = (Object[])o;
                            pov = (Pov)results[1];
                            showPovRow(true);
                        } catch (Exception e){
                            Toast.makeText(getContext(), "Failed loading profile", Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                ProfileLoaderTask plt = new ProfileLoaderTask((DefaultActivity)getContext());
                plt.load(contact, callback);
            } else {
                showPovRow(false);
            }

            bestButton.setVisibility(contact.follow  ? View.VISIBLE : View.GONE);
            unfriendButton.setVisibility(contact.follow  ? View.VISIBLE : View.GONE);

            if(contact.best) {
                bestButton.setText(R.string.profile_best_remove);
                bestButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_best_remove, 0);
            } else {
                bestButton.setText(R.string.profile_best_add);
                bestButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_best_add, 0);
            }

        }
    }

    /**
     * Hides the loader and shows the row. A null pov shows the no-pov text and hides the thumbnail
     * and description.
     */
    private void showPovRow(boolean animate){
        Log.v(TAG, "showPovRow " + animate);
        boolean hasPov = pov != null;

        profileLoader.setVisibility(View.GONE);
        povRow.setVisibility(View.VISIBLE);

        if(animate)
            Animations.expand(povRow);

        nopovDescription.setVisibility(hasPov ? View.GONE : View.VISIBLE);
        povDescription.setVisibility(hasPov ? View.VISIBLE : View.GONE);
        povThumb.setVisibility(hasPov ? View.VISIBLE : View.GONE);

        if (hasPov) {
            ImageLoader.getInstance().displayImage(pov.pov_thumb_url, povThumb);
            povDescription.setText(pov.getTimestampLocation());
        }
    }

    /**
     * Only the positive button sends the block request; the negative one just dismisses the
     * dialog.
     */
    private void showBlockAlert() {

        new AlertDialog.Builder(getContext())
                .setTitle("Unfriend " + contact.name)
                .setMessage("Are you sure you want to unfriend " + contact.getFirstName())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        BlockUserTask task = new BlockUserTask((DefaultActivity)getContext());
                        task.block(contact, blockCallback);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Opens a popup for the current pov field, anchored to the given parent.
     */
    private void showCard(ViewGroup parent, Pov data, int offsetX, int offsetY){
        PovPopup popup = new PovPopup(getContext());
        popup.show(parent, pov);
    }

    /**
     * Receives the contact after a confirmed best or unbest change.
     */
    public interface OnBestChangedListener{
        public void onChanged(Contact contact);
    }
}
