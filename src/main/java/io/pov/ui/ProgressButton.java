/*
 * Compound button that swaps its label for a spinner while loading and can show a status icon
 * beside the label. The attribute constructor reads the style attribute before inflating, so
 * initView can apply it as the label's text appearance. It then pulls android:text and a leftIcon
 * drawable from XML and sets that drawable to the left of the label. In edit mode no views are
 * inflated, and the setters that check it do nothing.
 */
package io.pov.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.pov.R;
import io.pov.util.CommonUtil;

public class ProgressButton extends FrameLayout {
	private Context context;
	private ProgressBar progressBar;	
	private TextView title;
	private ImageView iconView;
	private int styleId = 0;
	private Drawable icon;
	private Drawable iconDisabled;
	private int defaultCompoundPadding;

	public ProgressButton(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			// Must be read before init, because initView applies styleId only when it is positive.
			styleId = attrs != null ? attrs.getStyleAttribute() : 0;
			init(context);
			// Set before setText below, which puts this gap between the left icon and the text.
			defaultCompoundPadding = CommonUtil.dipToPx(context, 4);

			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
			String text = a.getString(0);
			setText(text);
			a.recycle();

			a = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
			icon = a.getDrawable(R.styleable.ProgressButton_leftIcon);

			if (icon != null) {
				// Bounds must be set by hand because setCompoundDrawables, unlike its
				// WithIntrinsicBounds variant, draws with whatever bounds the drawable already
				// has.
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			}
			a.recycle();

			title.setCompoundDrawables(icon, null, null, null);
		}
	}

	private void init(Context c) {
		context = c;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.button_progress, this, true);
		progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		title = (TextView) v.findViewById(R.id.title);
		iconView = (ImageView) v.findViewById(R.id.status_icon);

		if (styleId > 0) {
			title.setTextAppearance(getContext(), styleId);
		}
	}

	public void setIcon(Drawable d) {
		if (!isInEditMode()) {
			iconView.setImageDrawable(d);
			iconView.setVisibility(d == null ? GONE : VISIBLE);
		}
	}

	public void setIcon(int resId) {
		if (!isInEditMode()) {
			iconView.setImageResource(resId);
			iconView.setVisibility(resId == 0 ? GONE : VISIBLE);
		}
	}

	/**
	 * An empty label drops the icon-to-text gap. A non-empty label hides the status icon and
	 * restores the 4 dp gap, which stays 0 when the button is built with the single-argument
	 * constructor.
	 */
	public void setText(CharSequence text) {
		if (!isInEditMode()) {
			title.setText(text);

			if (title == null || title.length() == 0) {
				title.setCompoundDrawablePadding(0);
			} else {
				setIcon(null);
				title.setCompoundDrawablePadding(defaultCompoundPadding);
			}
		}
	}

	public CharSequence getText() {
		return title.getText();
	}

	public TextView getTitle() {
		return title;
	}

	/**
	 * Saves and restores padding because applying a background resource can replace the view's
	 * padding with the drawable's own.
	 */
	public void setBackground(int resource) {
		int bottom = getPaddingBottom();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int left = getPaddingLeft();
		
		setBackgroundResource(resource);

		setPadding(left, top, right, bottom);
	}
	
	/**
	 * Spinner and label are shown one at a time, never together.
	 */
	public void setIsLoading(boolean isLoading) {
		
		if (isLoading) {
			title.setVisibility(GONE);
			progressBar.setVisibility(VISIBLE);
		} else {
			title.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
		}
	}
	
	/**
	 * Disabling also greys the label through its own enabled state. The left drawable is swapped
	 * only when both an icon and a disabled icon exist.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		title.setEnabled(enabled);
		
		if (icon != null && iconDisabled != null) {
			title.setCompoundDrawables(enabled ? icon : iconDisabled, null, null, null);
		}
	}
}
