/*
 * Shows a custom long toast beside a view: above it, or below it when the view sits too near the
 * top of the screen, with an optional arrow background. Each id can be limited to a number of
 * displays, counted in private shared preferences. With a negative limit nothing is checked, but
 * the count still grows on every display. remove only clears the view's long-click listener.
 */
package io.pov.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.pov.R;

public class CheatSheet {

	public static void remove( View view ) {
		view.setOnLongClickListener( null );
	}

	public static boolean showCheatSheet(int id, View view, CharSequence text, int occurances) {
		return showCheatSheet(id, view, text, false, occurances);
	}

	public static boolean showCheatSheet(int id, View view, CharSequence text) {
		return showCheatSheet(id, view, text, false, -1);
	}

	public static boolean showCheatSheet(int id, View view, CharSequence text, boolean showTip) {
		return showCheatSheet(id, view, text, showTip, -1);
	}

	/**
	 * Returns true only when a toast was shown. Null or empty text returns false before the count
	 * is touched.
	 */
	public static boolean showCheatSheet(int id, View view, CharSequence text, boolean showTip, int occurances) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}

		// The count is incremented before the toast is built.
		if (shouldDisplay(id, occurances, view)) {
			incrementDisplayCount(id, view);
			int[] screenPos = new int[2];
			Rect displayFrame = new Rect();
			view.getLocationOnScreen(screenPos);
			view.getWindowVisibleDisplayFrame(displayFrame);

			final Context context = view.getContext();
			final int viewWidth = view.getWidth();
			final int viewHeight = view.getHeight();
			// The horizontal offset is measured from the screen centre. A 100 px wide view at x =
			// 500 on a 1080 px screen has its centre at 550, giving an offset of 550 − 540 = 10.
			final int viewCenterX = screenPos[0] + viewWidth / 2;
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			// 48 dp in pixels: at density 2 that is 96 px, so a view whose top is above y = 96
			// gets the toast below it.
			final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context
					.getResources().getDisplayMetrics().density);

			Toast cheatSheet = new Toast(context);
			cheatSheet.setDuration(Toast.LENGTH_LONG);
			boolean showBelow = screenPos[1] < estimatedToastHeight;

			if (showBelow) {
				// Show below
				// Offsets are after decorations (e.g. status bar) are factored
				// in
				cheatSheet.setView(getToastView(context, text, Gravity.TOP, showTip));
				// The Y offset runs from the top of the visible frame down to the view's bottom
				// edge.
				cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
						viewCenterX - screenWidth / 2,
						screenPos[1] - displayFrame.top + viewHeight);
			} else {
				// Show above
				// Offsets are after decorations (e.g. status bar) are factored
				// in
				cheatSheet.setView(getToastView(context, text, Gravity.BOTTOM, showTip));
				// The Y offset runs from the bottom of the visible frame up to the view's top
				// edge.
				cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
						viewCenterX - screenWidth / 2,
						displayFrame.bottom - screenPos[1]);
			}

			cheatSheet.show();

			return true;
		}

		return false;
	}

	private static View getToastView(Context context, CharSequence toastMsg, int tipPosition, boolean showTip) {
		View mainLayout = LayoutInflater.from(context).inflate(R.layout.view_cheat_sheet, null);
		View rootLayout = mainLayout.findViewById(R.id.toast_layout_root);
		// With showTip set and a position other than TOP or BOTTOM, the layout keeps its own
		// background.
		if (showTip) {
			if (tipPosition == Gravity.TOP) {
				rootLayout.setBackgroundResource(R.drawable.cheatsheet_tiptop);
			} else if (tipPosition == Gravity.BOTTOM) {
				rootLayout.setBackgroundResource(R.drawable.cheatsheet_tipbottom);
			}
		} else {
			rootLayout.setBackgroundResource(R.drawable.cheatsheet_notip);
		}

		TextView text = (TextView) mainLayout.findViewById(R.id.text);
		text.setText(toastMsg);

		return rootLayout;
	}

	private static final String PREFERENCES_FILE = "cheat_sheets";
	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	private static boolean shouldDisplay(int id, int occurances, View v) {
		if (occurances < 0) {
			return true;
		}

		SharedPreferences sp = v.getContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// The key is the id as decimal text, and a missing key counts as zero.
		int count = sp.getInt(Integer.toString(id), 0);
		return count < occurances;
	}

	private static void incrementDisplayCount(int id, View v) {
		SharedPreferences sp = v.getContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		int count = sp.getInt(Integer.toString(id), 0);
		// commit writes synchronously on the calling thread.
		sp.edit().putInt(Integer.toString(id), count + 1).commit();
	}

}
