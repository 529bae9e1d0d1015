/*
 * Runs the feed step of onboarding as a sequence of tips faded in with fixed delays. Building the
 * view starts the first tip, and the next button swaps it for a ping example, then highlights the
 * host's contacts button. The host later calls showFakePov, which fills the pov view with a sample
 * pov, clears the earlier tips and the highlight, and cycles three tips so each one hides the one
 * before. The I-get-it button replaces the last tip with a final one and highlights contacts
 * again. The host must be an OnboardingActivity because of the casts.
 */
package io.pov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragment;

import io.pov.R;
import io.pov.activities.OnboardingActivity;
import io.pov.data.Pov;
import io.pov.ui.PovView;

public class OnboardingFeedFragment extends SherlockFragment {
	
	private static final String TAG = OnboardingFeedFragment.class.getSimpleName();
	
	private PovView povView;

	private View tip0;
	private View tip1;
	private View tip51;
	private View tip52;
	private View tip53;
	private View tip6;

	private View nextButton;

	private View igetitButton;
	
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
		
		// Closes the soft keyboard for this window; getView() is already set here because
		// onCreateView runs before onActivityCreated.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_onboarding_feed, container, false);
		
		tip0 = view.findViewById(R.id.onboarding_tip_0);
		tip1 = view.findViewById(R.id.onboarding_tip_1);
		tip51 = view.findViewById(R.id.onboarding_tip_5_1);
		tip52 = view.findViewById(R.id.onboarding_tip_5_2);
		tip53 = view.findViewById(R.id.onboarding_tip_5_3);
		tip6 = view.findViewById(R.id.onboarding_tip_6);
		
		povView = (PovView) view.findViewById(R.id.onboarding_fake_pov);
		nextButton = view.findViewById(R.id.onboarding_next_button);
		igetitButton = view.findViewById(R.id.onboarding_igetit_button);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPingExampleTip();
			}
		});
		
		igetitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStartPingingTip();
			}
		});
		
		// Started while the view is being built; tip0 fades in one second after the animation
		// begins running.
		showLearnTip();
		
		return view;
	}

	private void showLearnTip() {
		final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeIn.setStartOffset(1000);
		tip0.startAnimation(fadeIn);
	}
	
	private void showStartPingingTip() {
		// tip53 is hidden outright, not faded, and tip6 takes its place after a one-second delay.
		tip53.setVisibility(View.GONE);
		tip6.setVisibility(View.VISIBLE);
		final Animation fadeIn2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeIn2.setStartOffset(1000);
		tip6.startAnimation(fadeIn2);
		
		((OnboardingActivity) getActivity()).setHighlightContactsButton(true);
	}
	
	private void showPingExampleTip() {
		// tip1 is made visible before its delayed fade-in. tip0's fade-out holds its end state
		// because tip0 stays VISIBLE.
		tip1.setVisibility(View.VISIBLE);

		final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeOut.setFillAfter(true);
		tip0.startAnimation(fadeOut);
		
		final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeIn.setStartOffset(1000);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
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
				if (isAdded()) ((OnboardingActivity) getActivity()).setHighlightContactsButton(true);
			}
		});
		tip1.startAnimation(fadeIn);
	}
	
	public void showFakePov() {
		// The time argument is the current Unix time in seconds minus five, cast to int, so the
		// sample looks a few seconds old; e.g. 1,000,000,000,000 ms gives 1,000,000,000 − 5 =
		// 999,999,995.
		final Pov p = new Pov(2314162, 17123, "http://pov.example/assets/stunt/pov2.jpg", "Santa Clara", (int)((System.currentTimeMillis() / 1000) - 5), false, false);
		p.author_name = "Mr. Example";
		p.author_avatar_url = "http://pov.example/assets/stunt/avatar.jpg";
		povView.setPov(p);
		povView.setVisibility(View.VISIBLE);
		tip0.setVisibility(View.GONE);
		tip1.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		
		((OnboardingActivity) getActivity()).setHighlightContactsButton(false);
		
		showPovTips();
	}

	private void showPovTips() {
		final Animation fadeIn1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		final Animation fadeIn2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		final Animation fadeIn3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		
		// From the call: tip51 fades in at 500 ms, tip52 at 2000 ms and tip53 at 3500 ms. When
		// tip52's fade-in ends, tip51 is removed, and when tip53's ends, tip52 is removed, so only
		// tip53 remains.
		fadeIn1.setStartOffset(500);
		fadeIn2.setStartOffset(2000);
		fadeIn3.setStartOffset(3500);
		
		tip51.setVisibility(View.VISIBLE);
		tip52.setVisibility(View.VISIBLE);
		tip53.setVisibility(View.VISIBLE);
		
		tip51.startAnimation(fadeIn1);
		tip52.startAnimation(fadeIn2);
		tip53.startAnimation(fadeIn3);
		
		// The listeners are attached after startAnimation; they still fire because the animations
		// only start running on the views' next draw.
		fadeIn2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tip51.setVisibility(View.GONE);
			}
		});
		
		fadeIn3.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tip52.setVisibility(View.GONE);				
			}
		});
	}
}
