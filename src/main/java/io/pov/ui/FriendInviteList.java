/*
 * Shows the device's phone contacts as rows with a name, number, avatar and an add button, and
 * records which numbers the user taps. The nested loader queries the phone-number rows of the
 * contacts provider in the background. The adapter's newView inflates a row and caches its views
 * in a holder, and bindView fills that holder from the current cursor row and wires the button.
 * Selection state lives in the adapter: a map keyed by number drives each button's look, and a
 * list of numbers in tap order is what getSelectedNumbers hands back.
 */
package io.pov.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.pov.R;
import io.pov.util.ContactsReader;
import io.pov.util.SimpleCursorLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of the device's phone contacts from which the user can select
 * numbers to invite.
 */
public class FriendInviteList extends ListView {

  public FriendInviteList(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Populates the contact list using the contacts provider.
   */
  public static class Adapter extends CursorAdapter {
    private static final String TAG = Adapter.class.getSimpleName();

    /**
     * Numbers that have been added. Only the presence of a key matters, and no key is ever removed
     * here, so a number stays marked for the adapter's life. Rows that share a number share this
     * state.
     */
    private HashMap<String, Boolean> selectedContacts;
    private Context context;
    /**
     * Numbers in the order they were added. getSelectedNumbers returns this same list, so a caller
     * holding it also sees later taps.
     */
    private List<String> selectedNumbers = new ArrayList<String>();

    /* -------------------------------------------------------------------- */

    public Adapter(Context context) {
      // Starts with no cursor, so the list is empty until one is supplied. The flag makes the
      // adapter observe content changes on whatever cursor it is given.
      super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
      this.context = context;
      initialize();
    }

    public Adapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
      this.context = context;
      initialize();
    }

    public List<String> getSelectedNumbers() {
      return selectedNumbers;
    }

    private void initialize() {
      selectedContacts = new HashMap<String, Boolean>();
    }

    /**
     * Fills a new or recycled row from the cursor's current row. It relies on newView having
     * stored a ViewHolder in the row's tag.
     */
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
      String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
      String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

      String photo = null;
      // The photo URI column is only available from API 11, so older devices keep photo null and
      // show the default avatar.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        photo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));
      }

      final ContactsReader.Contact contact = new ContactsReader.Contact(name, null, phoneNumber, photo);
      final ViewHolder holder = (ViewHolder) row.getTag();
      holder.name.setText(name);
      holder.phone.setText(phoneNumber);
      // Reset first, because a recycled row may still show a previous contact's photo.
      holder.avatar.setImageResource(R.drawable.avatar);

      // The bitmap is decoded synchronously while the row is bound; an unreadable photo keeps the
      // default avatar.
      Bitmap contactPhoto = getContactPhoto(photo);
      if (contactPhoto != null) {
        holder.avatar.setImageBitmap(contactPhoto);
      }

      // Button state is recomputed from the number on every bind, since a recycled row's button
      // may still reflect another contact.
      setButton(holder.button, contact);
      holder.button.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if (selectedContacts.get(contact.phoneNumber) != null) {
            selectedNumbers.remove(contact.phoneNumber);
          } else {
            // On the first tap on a number, it is recorded in both the ordered list and the lookup
            // map. setButton then disables the button and shows the pressed image.
            selectedNumbers.add(contact.phoneNumber);
            selectedContacts.put(contact.phoneNumber, true);
          }

          setButton(holder.button, contact);
        }
      });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View view = LayoutInflater.from(context).inflate(R.layout.view_friend_invite_row, null);
      ViewHolder holder = new ViewHolder();

      holder.name = (TextView) view.findViewById(R.id.contact_name);
      holder.phone = (TextView) view.findViewById(R.id.contact_phone);
      holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
      holder.button = (ImageButton) view.findViewById(R.id.contact_button);
      view.setTag(holder);
      return view;
    }

    private void setButton(ImageButton btn, ContactsReader.Contact contact) {
      if (selectedContacts.get(contact.phoneNumber) != null) {
        btn.setEnabled(false);
        btn.setImageResource(R.drawable.btn_add_friend_pressed);
      } else {
        btn.setEnabled(true);
        btn.setImageResource(R.drawable.btn_add_friend);
      }
    }

    /**
     * Retrieves a contact's photo from the media content provider,
     * parsing the photoUri given.
     *
     * @param photoUri a Uri pointing to a contact's photo
     * @return a bitmap, or null if it could not be loaded
     */
    private Bitmap getContactPhoto(String photoUri) {
      // A null URI and any IOException, including a missing file, both yield null, which bindView
      // treats as no photo.
      if (photoUri != null) {
        try {
          return MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
        } catch (FileNotFoundException e) {
          // Do nothing.
        } catch (IOException e) {
          // Do nothing.
        }
      }
      return null;
    }

    /* -------------------------------------------------------------------- */

    private static class ViewHolder {
      public ImageView avatar;
      public TextView name;
      public TextView phone;
      public ImageButton button;
    }

    /* -------------------------------------------------------------------- */

    public static final class CursorLoader extends SimpleCursorLoader {

      private Context context;

      public CursorLoader(Context context) {
        super(context);
        this.context = context;
      }

      @Override
      public Cursor loadInBackground() {
        ContentResolver resolver = context.getContentResolver();
        // A null projection returns all columns, which covers the name, number and photo URI that
        // bindView reads. Starred contacts come first, then the rest in display-name order.
        return resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null, null, null, "starred DESC, display_name ASC");
      }
    }

  }
}
