/*
 * Shows the user's activity feed as a pull-to-refresh list, in which each cursor row becomes a
 * Notification whose action type picks the text, icon, thumbnail and reply link shown. The nested
 * loader reads the last-seen notification id from the notifications manager and asks it for a
 * cursor, and bindView compares each row's id with that same id to highlight unseen rows. Clicks
 * leave through two listeners: a whole-row click is forwarded by the list view to its notification
 * listener, while a thumbnail click goes through the adapter to the POV listener. The list view
 * passes that POV listener on whenever either the adapter or the listener is set. The adapter's
 * context must be a DefaultActivity, since binding casts it.
 */
package io.pov.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.data.Notification;
import io.pov.data.NotificationsManager;
import io.pov.data.Pov;
import io.pov.data.SessionManager;
import io.pov.ui.io.pov.ui.popup.ImagePopup;
import io.pov.util.CommonUtil;
import io.pov.util.SimpleCursorLoader;
import io.pov.util.TimeUtil;

public class NotificationsListView
    extends PullToRefreshListView implements AdapterView.OnItemClickListener {

  /**
   * Kept so row clicks can read the adapter's cursor. onItemClick casts it to Adapter.
   */
  private ListAdapter adapter;
  /**
   * Receives every row click through onItemClick, as a Notification built from that row.
   */
  private OnNotificationClickedListener onProfileClickedListener;
  private OnPovClickedListener onPovClickedListener;



  public NotificationsListView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOnItemClickListener(this);
  }

  /* -------------------------------------------------------------------------- */

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    if (onProfileClickedListener != null) {
      Cursor cursor = ((Adapter) adapter).getCursor();

      // List positions run one ahead of cursor rows, so position i reads row i - 1. At position 0,
      // moveToPosition(-1) returns false and the click is ignored.
      if (cursor.moveToPosition(i - 1)) {
        onProfileClickedListener.onNotificationClicked(new Notification(cursor));
      }
    }
  }

  /* ---------------------------------------------------------------------- */

  @Override
  public void setAdapter(ListAdapter adapter) {
    super.setAdapter(adapter);
    this.adapter = adapter;

    // Forwarding the POV listener both here and in setOnPovClickedListener means the two calls may
    // come in either order. An adapter of another type gets no POV listener.
    if (this.adapter instanceof  Adapter) {
      ((Adapter)adapter).setOnPovClickedListener(onPovClickedListener);
    }
  }

  public void setOnProfileClickedListener(OnNotificationClickedListener l) {
    onProfileClickedListener = l;
  }

  /**
   * Sets the handler for when one of the POVs inside the adapter gets clicked.
   */
  public void setOnPovClickedListener(OnPovClickedListener l) {
    this.onPovClickedListener = l;

    if (adapter != null && adapter instanceof  Adapter) {
      ((Adapter)adapter).setOnPovClickedListener(onPovClickedListener);
    }
  }

  /* -------------------------------------------------------------------------- */

  public static class Adapter extends CursorAdapter {
    private static final String TAG = Adapter.class.getSimpleName();

    private OnPovClickedListener onPovClickedListener;

    public Adapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
    }

    public void setOnPovClickedListener(OnPovClickedListener l) {
      onPovClickedListener = l;
    }

    /**
     * context is cast to DefaultActivity for the session manager here and for the notifications
     * manager further down.
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
      final SessionManager sm = ((DefaultActivity)context).getSessionManager();

      final ViewHolder holder = new ViewHolder();
      holder.description = (TextView) view.findViewById(R.id.notification_action_description);
      holder.time = (TextView) view.findViewById(R.id.notification_action_time);
      holder.avatar = (RoundedImageView) view.findViewById(R.id.notification_sender_avatar);
      holder.reply = (TextView) view.findViewById(R.id.notification_reply);
      holder.pov = (ImageView) view.findViewById(R.id.notification_pov_picture);
      holder.icon = (ImageView) view.findViewById(R.id.notifications_activity_type);
      holder.verticalLine = (ImageView) view.findViewById(R.id.notification_vertical_line);


      // Bind notification data to the new UI
      final Notification notification = new Notification(cursor);

      final String sender_name = notification.sender_name;

      // Rows are recycled, so the row is shown again (an unknown type hides it) and the optional
      // parts start hidden; each case shows only what it needs.
      view.setVisibility(View.VISIBLE);
      holder.pov.setVisibility(View.GONE);
      holder.icon.setVisibility(View.GONE);
      holder.reply.setVisibility(View.GONE);

      // Pov listener
      if (notification.getPov() != null) {
        // Only attached when the notification carries a POV. The listener field is read at click
        // time, so a POV listener set after binding still applies.
        holder.pov.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (onPovClickedListener != null) {
              Pov p = notification.getPov();

              // For type 4 (nice) rows, the POV's author avatar, name and id are replaced with the
              // signed-in user's before the POV is handed on.
              if (notification.action_type == 4) {
                p.author_avatar_url = sm.getUserAvatarUrl();
                p.author_name = sm.getUserName();
                p.author_id = sm.getUserId();
              }

              // Position of the thumbnail on screen
              int x = CommonUtil.dipToPx(context, 24);
              // x is 24dp in pixels. y adds the top of the thumbnail's parent, the action bar
              // height and that same offset. At density 2, with a parent top of 300 px and a 96 px
              // action bar, x = 48 and y = 444.
              int y = ((View) holder.pov.getParent()).getTop()
                  + context.getResources().getDimensionPixelSize(R.dimen.abs__action_bar_default_height) + x;

              onPovClickedListener.onPovClicked(p, x, y);
            }
          }
        });
      }

      // Reply button
      holder.reply.setOnClickListener(new View.OnClickListener() {
        // Attached on every row, but the link is only visible, and so only tappable, on comment
        // rows of type 8.
        @Override
        public void onClick(View view) {
          showCommentDialog(sender_name, notification.pov_id, notification.sender_id);
        }
      });

      // Each known case overwrites this value. Only an unknown type leaves it at 0, and that row
      // is hidden.
      long time = 0;

      switch (notification.action_type) {
        /**
         * New follower.
         */
        case 1:
          // Follower rows keep both the type icon and the thumbnail hidden.
          holder.description.setText(Html.fromHtml("<font color='#333333'>" +
              sender_name + "</font> is following you"));

          // Calculate the age
          time = (System.currentTimeMillis() / 1000) - notification.timestamp;
          holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago");
          break;

        /**
         * New POV.
         */
        case 2:
          holder.description.setText(Html.fromHtml("from <font color='#333333'>" +  sender_name + "</font>"));
          holder.pov.setVisibility(View.VISIBLE);

          // Cleared before the asynchronous load so a recycled row does not briefly show another
          // POV's thumbnail. The nice and comment cases do the same.
          holder.pov.setImageBitmap(null);
          CommonUtil.fixBackgroundTiles(holder.pov.getBackground());
          ImageLoader.getInstance().displayImage(
              notification.pov_picture_thumb_url, holder.pov);

          // Calculate the age
          time = (System.currentTimeMillis() / 1000) - notification.pov_timestamp;

          // Unlike every other case, this age is measured from pov_timestamp, the POV's own time,
          // rather than the notification's timestamp.
          holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago");

          holder.icon.setVisibility(View.VISIBLE);
          holder.icon.setImageResource(R.drawable.activity_new_pov);
          break;

        /**
         * POV nice.
         */
        case 4:
          holder.description.setText(Html.fromHtml("<font color='#333333'>" +
              sender_name + "</font> says nice"));

          holder.pov.setVisibility(View.VISIBLE);
          holder.icon.setVisibility(View.VISIBLE);
          holder.icon.setImageResource(R.drawable.activity_nice);

          holder.pov.setImageBitmap(null);
          CommonUtil.fixBackgroundTiles(holder.pov.getBackground());
          ImageLoader.getInstance().displayImage(
              notification.pov_picture_thumb_url, holder.pov);

          // Calculate the age
          time = (System.currentTimeMillis() / 1000) - notification.timestamp;
          holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago");
          break;

        /**
         * POV comment
         */
        case 8:
          // Only comment rows show notification.message, which is placed after the sender's name
          // in the same HTML string.
          holder.description.setText(Html.fromHtml(String.format(
              "<font color='#333333'>%s</font> %s", sender_name, notification.message)));
          holder.pov.setVisibility(View.VISIBLE);
          holder.icon.setVisibility(View.VISIBLE);
          holder.icon.setImageResource(R.drawable.activity_comment);
          holder.pov.setImageBitmap(null);
          holder.reply.setVisibility(View.VISIBLE);

          CommonUtil.fixBackgroundTiles(holder.pov.getBackground());

          ImageLoader.getInstance().displayImage(
              notification.pov_picture_thumb_url, holder.pov);

          // Calculate the age
          time = (System.currentTimeMillis() / 1000) - notification.timestamp;
          // The trailing middle dot is only added here, on the one type that also shows the reply
          // link.
          holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago \u00b7 ");
          break;

        /**
         * Follow request
         */
        case 9:
          // Follow-request, follow-accepted and joined rows show an icon but no thumbnail.
          holder.description.setText(Html.fromHtml("<font color='#333333'>" +
              sender_name + "</font> sent you a friend request"));

          // Calculate the age
          time = (System.currentTimeMillis() / 1000) - notification.timestamp;
          holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago");

          holder.icon.setVisibility(View.VISIBLE);
          holder.icon.setImageResource(R.drawable.activity_friend_request);
          break;

        /**
         * Follow accepted
         */
        case 7:
          holder.description.setText(Html.fromHtml("friends with <font color='#333333'>" +
              sender_name + "</font>"));

          // Calculate the age
          time = (System.currentTimeMillis() / 1000) - notification.timestamp;
          holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago");
          holder.icon.setVisibility(View.VISIBLE);

          holder.icon.setImageResource(R.drawable.activity_friend_accepted);
          break;

        /**
         * Friend joined Povio.
         */
        case 10:
          holder.description.setText(Html.fromHtml("<font color='#333333'>" +
              sender_name + "</font> joined Povio"));

          // Calculate the age
          time = (System.currentTimeMillis() / 1000) - notification.timestamp;
          holder.time.setText(TimeUtil.timestampToHumanReadable(time) + " ago");
          holder.icon.setVisibility(View.VISIBLE);

          holder.icon.setImageResource(R.drawable.activity_friend_joined);
          break;

        // Even an unknown type still runs the background, avatar and line setup below, although
        // the row itself is hidden.
        default:
          // Don't know this notification
          view.setVisibility(View.GONE);
          break;
      }


      // Background color
      int lastId = (((DefaultActivity)context).getNotificationsManager().getLastSeenNotificationId());

      // Rows with an id above the last-seen id are highlighted. With lastId 40, id 41 is new and
      // id 40 is not. Seen rows alternate between two colours by cursor position, with even
      // positions taking the first.
      if (lastId < notification.id) {
        view.setBackgroundColor(context.getResources().getColor(R.color.notifications_new_indicator));
      } else {
        int color = (cursor.getPosition() % 2 == 0)
            ? R.color.contacts_background
            : R.color.contacts_background_alt;

        view.setBackgroundColor(context.getResources().getColor(color));
        // Only seen rows set the avatar's background to the row colour.
        holder.avatar.setBackgroundResource(color);
      }

      // Avatar
      holder.avatar.setImageBitmap(null);
      // The tag carries the large avatar URL for onAvatarClick, while the view itself loads the
      // smaller sender_avatar_url.
      holder.avatar.setTag(notification.sender_avatar_large_url);

      CommonUtil.fixBackgroundTiles(holder.avatar.getBackground());

      ImageLoader.getInstance().displayImage(notification.sender_avatar_url, holder.avatar);
      holder.avatar.setOnClickListener(onAvatarClick);

      // Vertical lines handling
      int p = cursor.getPosition();

      // Row 0 gets the first-line drawable, the cursor's last row the last-line one, and every
      // other row the middle one. With a single row, p == 0 wins and that row is drawn as first.
      if (p == 0) {
        holder.verticalLine.setBackgroundResource(R.drawable.activity_vertical_line_first);
      } else if (p == cursor.getCount() - 1) {
        holder.verticalLine.setBackgroundResource(R.drawable.activity_vertical_line_last);
      } else {
        holder.verticalLine.setBackgroundResource(R.drawable.activity_vertical_line);
      }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // mContext is the context CursorAdapter keeps from its constructor.
      View view = LayoutInflater.from(mContext).inflate(R.layout.view_notifications_row, null);

      ViewHolder holder = new ViewHolder();
      holder.description = (TextView) view.findViewById(R.id.notification_action_description);
      holder.time = (TextView) view.findViewById(R.id.notification_action_time);
      holder.avatar = (RoundedImageView) view.findViewById(R.id.notification_sender_avatar);
      holder.pov = (ImageView) view.findViewById(R.id.notification_pov_picture);
      holder.reply = (TextView) view.findViewById(R.id.notification_reply);
      holder.icon = (ImageView) view.findViewById(R.id.notifications_activity_type);
      holder.verticalLine = (ImageView) view.findViewById(R.id.notification_vertical_line);

      // The holder built above is not stored as the row's tag, so bindView looks the views up
      // again.
      return view;
    }

    /**
     * Shows the quick comment dialog.
     */
    private void showCommentDialog(final String authorName, final int povId, final int recipientId) {
      // Uses the text before the first space, so a name like "First Last" gives "Privately reply
      // to First", and a name without spaces is used whole. authorName must not be null.
      String title = "Privately reply to " + authorName.split(" ")[0];
      final CommentDialog cd = new CommentDialog(mContext);
      cd.show(title, povId, recipientId);
    }

    /**
     * One listener is shared by all rows. The URL it shows comes from the clicked view's tag,
     * which bindView sets to the large avatar URL.
     */
    private View.OnClickListener onAvatarClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ImagePopup img = new ImagePopup(mContext);
        img.show(view, (String) view.getTag());
      }
    };

    /* ---------------------------------------------------------------------- */

    private static class ViewHolder {

      public TextView description;
      public TextView time;
      public RoundedImageView avatar;
      public ImageView pov;
      public ImageView icon;
      public TextView reply;
      public ImageView verticalLine;
    }

    /* ---------------------------------------------------------------------- */

    public static final class CursorLoader extends SimpleCursorLoader {
      private NotificationsManager manager;

      public CursorLoader(Context context, NotificationsManager manager) {
        super(context);
        this.manager = manager;
      }

      @Override
      public Cursor loadInBackground() {
        Log.v(TAG, "Loading notifications cursor");

        // The last-seen id is read here at load time and passed to the manager. bindView reads it
        // again separately to decide highlighting.
        int lastId = manager.getLastSeenNotificationId();
        return manager.getAllCursor(lastId);
      }
    }
  }

  /* -------------------------------------------------------------------------- */

  public interface OnNotificationClickedListener {
    void onNotificationClicked(Notification notification);
  }

  /**
   * A callback interface for when a POV inside the list of contents has been clicked.
   */
  public interface OnPovClickedListener {
    /**
     * animationX and animationY are pixel positions, computed in bindView from the thumbnail's
     * placement in its row.
     */
    void onPovClicked(Pov pov, int animationX, int animationY);
  }
}
