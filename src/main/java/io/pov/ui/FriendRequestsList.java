/*
 * Lists pending friend requests with the sender's name, avatar and age, plus accept and dismiss
 * buttons. The nested loader fetches a cursor from the friend-requests manager. bindView turns
 * each cursor row into a FriendRequest, looks the sender up through the hosting activity's
 * contacts manager, and wires both buttons to respondToFollowRequest. That method removes the
 * request from local storage, then sends the response with a follow-request task. The adapter's
 * context must be a DefaultActivity, since both binding and responding cast it.
 */
package io.pov.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.api.FollowRequestTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Contact;
import io.pov.data.FriendRequest;
import io.pov.data.FriendRequestsManager;
import io.pov.util.SimpleCursorLoader;
import io.pov.util.TimeUtil;

public class FriendRequestsList extends ListView {

  public FriendRequestsList(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /* -------------------------------------------------------------------------- */

  public static class Adapter extends CursorAdapter {
    private static final String TAG = Adapter.class.getSimpleName();

    private Context context;

    public Adapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
      this.context = context;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
      // A fresh holder is filled by looking the views up on each bind. The holder that newView
      // stores in the row's tag is not read here.
      final ViewHolder holder = new ViewHolder();

      holder.name = (TextView) row.findViewById(R.id.notification_sender_name);
      holder.time = (TextView) row.findViewById(R.id.notification_action_time);
      holder.avatar = (ImageView) row.findViewById(R.id.notification_sender_avatar);
      holder.accept = (ImageButton) row.findViewById(R.id.friend_request_accept);
      holder.dismiss = (ImageButton) row.findViewById(R.id.friend_request_dismiss);

      // Bind view data

      final FriendRequest fr = new FriendRequest(cursor);

      // Sender data

      final Contact sender = ((DefaultActivity)context).getContactsManager().get(fr.sender_id);

      // Cleared before the asynchronous load so a recycled row does not show the previous sender's
      // avatar while the new one loads.
      holder.avatar.setImageBitmap(null);

      ImageLoader.getInstance().displayImage(
          sender.avatar_url, holder.avatar);

      holder.name.setText(sender.name);

      // The result is elapsed seconds, with timestamp in epoch seconds. For example, at now =
      // 1,000,120 s and timestamp 1,000,000, the value 120 is passed to TimeUtil.
      long time = (System.currentTimeMillis() / 1000) - fr.timestamp;
      holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago");

      // Accept/dismiss
      holder.accept.setOnClickListener(new OnClickListener() {
        // fr is captured per bind, so each button answers the request its row was last bound to.
        @Override
        public void onClick(View v) {
          respondToFollowRequest(fr, true);
        }
      });

      holder.dismiss.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          respondToFollowRequest(fr, false);
        }
      });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View view = LayoutInflater.from(context).
          inflate(R.layout.view_friend_request_row, null);

      ViewHolder holder = new ViewHolder();
      holder.name = (TextView) view.findViewById(R.id.notification_sender_name);
      holder.time = (TextView) view.findViewById(R.id.notification_action_time);
      holder.avatar = (ImageView) view.findViewById(R.id.notification_sender_avatar);
      holder.accept = (ImageButton) view.findViewById(R.id.friend_request_accept);
      holder.dismiss = (ImageButton) view.findViewById(R.id.friend_request_dismiss);

      view.setTag(holder);
      return view;
    }

    /**
     * Call the server on the follow request.
     */
    private void respondToFollowRequest(final FriendRequest fr, boolean accept) {
      // Only the accept path uses this callback. A non-null result is confirmed with a toast, and
      // a null result shows nothing.
      TaskCompleteCallback callback = new TaskCompleteCallback() {
        @Override
        public void onComplete(Object results) {
          if (results != null) {
            Toast.makeText(context, "You are now friends!", Toast.LENGTH_SHORT).show();
          }
        }
      };

      // Delete locally before calling the server.
      ((DefaultActivity)context).getFriendRequestsManager().deleteRequest(fr.id);

      // By this point the request is already gone locally, whichever way the task then completes.
      FollowRequestTask task = new FollowRequestTask((DefaultActivity)context);
      if (accept) {
        task.accept(fr.id, callback);
      } else { // rejected
        // Dismissal passes no callback, so nothing is shown when it finishes.
        task.dismiss(fr.id, null);
      }
    }

    /* ---------------------------------------------------------------------- */

    private static class ViewHolder {

      public ImageButton accept;
      public ImageButton dismiss;
      public TextView time;
      public ImageView avatar;
      public TextView name;
    }

    /* ---------------------------------------------------------------------- */

    public static final class CursorLoader extends SimpleCursorLoader {
      private FriendRequestsManager manager;

      public CursorLoader(Context context, FriendRequestsManager manager) {
        super(context);
        this.manager = manager;
      }

      @Override
      public Cursor loadInBackground() {
        // TAG is the enclosing Adapter's tag.
        Log.v(TAG, "Loading follow requests cursor");

        // The cursor returned here is the one the adapter binds rows from.
        return manager.getAllCursor();
      }
    }
  }
}
