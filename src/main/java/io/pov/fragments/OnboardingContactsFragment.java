/*
 * Runs the contacts step of onboarding: a sample avatar loaded from a fixed URL, a ping button and
 * a chain of timed tips. The host calls showPingTip to fade in the first tip. Tapping ping marks
 * the button as pinged, fades that tip out and schedules the next two. The last of these asks the
 * hosting OnboardingActivity to highlight its home-left button, so the host must be that activity.
 */
package io.pov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.activities.OnboardingActivity;
import io.pov.ui.PingButton;
import io.pov.ui.RoundedImageView;

public class OnboardingContactsFragment extends SherlockFragment {

	private static final String TAG = OnboardingContactsFragment.class.getSimpleName();

	private static final String AVATAR_URL = "http://pov.example/assets/stunt/avatar.jpg";
	
	private RoundedImageView avatarImage;

	private PingButton pingButton;

	private View tip2;

	private View tip3;

	private View tip4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState.isEmpty()) {
			outState.putBoolean("bug19917:fix", true);
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_onboarding_contacts, container, false);
		
		avatarImage = (RoundedImageView) view.findViewById(R.id.onboarding_avatar_image);
		pingButton = (PingButton) view.findViewById(R.id.onboarding_ping_button);
		
		tip2 = view.findViewById(R.id.onboarding_tip_2);
		tip3 = view.findViewById(R.id.onboarding_tip_3);
		tip4 = view.findViewById(R.id.onboarding_tip_4);
		
		// Loads asynchronously through the shared ImageLoader singleton, which must already be
		// initialised when this view is built.
		ImageLoader.getInstance().displayImage(AVATAR_URL, avatarImage);
		
		pingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWaitingTip();
			}
		});
		
		return view;
	}

	public void showPingTip() {
		final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		// Starts half a second after the call; without fillAfter the view returns to its own state
		// when the fade ends.
		fadeIn.setStartOffset(500);
		tip2.startAnimation(fadeIn);		
	}
	
	private void showWaitingTip() {
		pingButton.setBackgroundResource(R.drawable.button_pinged);
		
		// fillAfter holds each faded view at its end state, since the visibility flags of tip2 and
		// tip3 are not changed on fade-out.
		final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeOut.setFillAfter(true);
		tip2.startAnimation(fadeOut);
		
		// Timeline from the tap: tip3 starts fading in at 500 ms; once that fade ends, tip3 waits
		// 2500 ms more and fades out; tip4 starts fading in at 4000 ms.
		final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeIn.setFillAfter(true);
		fadeIn.setStartOffset(500);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Uses the view's context, which stays available even if the fragment is detached
				// before the first fade ends.
				Animation fadeOut2 = AnimationUtils.loadAnimation(tip3.getContext(), R.anim.fade_out);
				fadeOut2.setFillAfter(true);
				fadeOut2.setStartOffset(2500);
				tip3.startAnimation(fadeOut2);				
			}
		});
		// Made visible first, otherwise the fade-in would draw nothing.
		tip3.setVisibility(View.VISIBLE);
		tip3.startAnimation(fadeIn);
		
		final Animation fadeIn2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeIn2.setFillAfter(true);
		fadeIn2.setStartOffset(4000);
		fadeIn2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The fade can end after the fragment is detached, when getActivity() is null, so
				// the highlight is skipped then.
				if (isAdded()) ((OnboardingActivity) getActivity()).setHighlightHomeLeftButton(true);
			}
		});
		tip4.setVisibility(View.VISIBLE);
		tip4.startAnimation(fadeIn2);
	}
	
}
