/*
 * Inflates a layout holding the captured image and an actions panel, then shows or hides itself
 * around that image. showPreview stores the bitmap, sizes the image to the given width and height,
 * records an analytics screen view, and fades the actions in over 300 ms. hidePreview collapses
 * the whole view. The panel starts invisible, and in the layout editor init inflates nothing, so
 * the image and panel fields stay null there.
 */
package io.pov.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

import io.pov.R;
import io.pov.activities.CaptureActivity;

/**
 * View showing the taken picture with its action controls.
 * 
 */
public class CapturePreviewView extends RelativeLayout {

	private Bitmap previewBitmap;

	private ImageView previewImage;
	private View actionsWrapper;

	public CapturePreviewView(Context ctx) {
		this(ctx, null);
	}

	public CapturePreviewView(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		init();
	}

	private void init() {
		if (!isInEditMode()) {

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_capture_preview, this, true);

			previewImage = (ImageView) this
					.findViewById(R.id.capture_preview_image);
			actionsWrapper = this.findViewById(R.id.capture_actions);

			hideControls();

		}
	}


	public void showPreview(CaptureActivity act, Bitmap bitmap,
			int requiredWidth, int requiredHeight) {

		EasyTracker.getTracker().trackView("Capture Preview");

		this.previewBitmap = bitmap;

		previewImage.setImageBitmap(previewBitmap);
		// Inside this class LayoutParams resolves to RelativeLayout.LayoutParams.
		LayoutParams lp = (LayoutParams) previewImage.getLayoutParams();
		lp.width = requiredWidth;
		lp.height = requiredHeight;
		previewImage.setLayoutParams(lp);

		setVisibility(View.VISIBLE);
		// Hiding first means the fade always starts from an invisible panel, even if it was
		// already showing.
		hideControls();
		showControls();
	}

	public void hidePreview() {
		setVisibility(View.GONE);
		hideControls();
	}

	private void hideControls() {
		// INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift when it
		// fades in.
		actionsWrapper.setVisibility(View.INVISIBLE);
	}

	private void showControls() {
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(300);
		actionsWrapper.setVisibility(View.VISIBLE);
		actionsWrapper.startAnimation(fadeIn);
	}
}
