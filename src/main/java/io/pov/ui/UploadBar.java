/*
 * Upload status strip: refresh hides the message, spinner, retry and cancel controls, then shows
 * the ones that fit the given upload status. The cancel and retry buttons reach the hosting
 * activity through getContext, which must be a MainActivity, and act on that activity's pov
 * manager. isVisible records whether the bar is logically showing, not the view's own visibility.
 */
package io.pov.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import io.pov.R;
import io.pov.activities.MainActivity;
import io.pov.data.PovManager;

public class UploadBar extends FrameLayout {
	private static final String TAG = UploadBar.class.getSimpleName();
	private boolean isVisible = false;
	private Context context;
	private TextView message;
	private ProgressBar progress;
	private ImageButton cancel;
	private ImageButton retry;

	public UploadBar(Context context) {
		super(context);
		init(context);
	}

	public UploadBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * In edit mode nothing is inflated, so the child fields stay null.
	 */
	private void init(Context c) {
		if (!isInEditMode()) {
			context = c;
			initView();
		}
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_upload_bar, this, true);
		message = (TextView) v.findViewById(R.id.upload_bar_message);
		progress = (ProgressBar) v.findViewById(R.id.upload_bar_spinner);
		cancel = (ImageButton) v.findViewById(R.id.upload_bar_cancel);
		retry = (ImageButton) v.findViewById(R.id.upload_bar_retry);

		cancel.setOnClickListener(onCancelClicked);
		retry.setOnClickListener(onRetryClicked);
	}

	private View.OnClickListener onCancelClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel logs an analytics event, sets the upload status to None, reports that change
			// to the activity and resets its camera buttons.
			MainActivity activity = (MainActivity) getContext();

			if (activity != null) {
				EasyTracker.getTracker().sendEvent(
						"General",
						"Upload Cancel",
						null,
						0L);
		
				activity.getPovManager().setUploadStatus(PovManager.UploadStatus.None);
				activity.onPovUploadStatusChanged(PovManager.UploadStatus.None, null);
				activity.resetCameraButtons();
			}
		}
	}; 

	private View.OnClickListener onRetryClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainActivity activity = (MainActivity) getContext();
			
			if (activity != null) {
				EasyTracker.getTracker().sendEvent(
						"General",
						"Upload Retry",
						null,
						0L);

				activity.getPovManager().uploadLastPov();
			}
		}
	}; 

	public boolean isVisible() {
		return isVisible;
	}

	public void refresh(PovManager.UploadStatus status, String response) {
		isVisible = true;
		message.setVisibility(GONE);
		cancel.setVisibility(GONE);
		retry.setVisibility(GONE);
		progress.setVisibility(GONE);

		switch (status) {
			case Started:
				progress.setVisibility(VISIBLE);
				// Started sits at 10, the bottom of the range that Uploading fills.
				progress.setProgress(10);
				break;

			case Uploading:
				progress.setVisibility(VISIBLE);
				
				if (response != null) {
					// The response is read as a fraction and mapped onto 10 to 100; e.g. "0.5"
					// gives 10 + 45 = 55. A non-numeric string throws NumberFormatException.
					float p = Float.parseFloat(response);
					progress.setProgress(10 + (int)(p * 90));
				}
				
				break;

			case Failed:
				progress.setVisibility(GONE);
				
				showView(message, 0);
				showView(retry, 0);
				showView(cancel, 0);

				message.setText(getResources().getString(R.string.toolbar_upload_failed));
				break;

			// Completed leaves everything hidden and clears isVisible. Statuses without a case,
			// such as None, also leave every control hidden but keep isVisible true.
			case Completed:
				progress.setVisibility(GONE);
				message.setVisibility(GONE);
				isVisible = false;
				break;
		}
	}

	/**
	 * Resets any animation already on the view, attaches a fresh slide-in delayed by startOffset
	 * ms, then makes the view visible.
	 */
	private void showView(View view, int startOffset) {
		if (view.getAnimation() != null) {
			view.getAnimation().reset();
		}

		final Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setStartOffset(startOffset);
		view.setAnimation(a);
		a.start();
		view.setVisibility(VISIBLE);
	}

	private void hideView(View view) {
		if (view.getAnimation() != null) {
			view.getAnimation().reset();
		}

		final Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		view.setAnimation(a);
		a.start();
		view.setVisibility(INVISIBLE);
	}

	/**
	 * Hides the same four controls that refresh hides first, without animation, and marks the bar
	 * not visible.
	 */
	public void reset() {
		isVisible = false;
		message.setVisibility(GONE);
		cancel.setVisibility(GONE);
		retry.setVisibility(GONE);
		progress.setVisibility(GONE);
	}
}
