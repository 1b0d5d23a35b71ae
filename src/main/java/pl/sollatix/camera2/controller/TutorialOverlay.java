/*
 * Runs a six-page tutorial overlay on top of the camera screen. show() inflates the overlay if the
 * container lacks one, wires its buttons, collects the pages into steps with only the first
 * visible, and optionally plays a circular reveal. Next and back buttons call showStep, which
 * cross-fades from the current page to the target, while close and done call hide(true), which
 * fades the overlay out, removes it and tells the listener. The animating flag is shared by both
 * animations, so a page change and a hide never overlap; ready marks that show() has run and hide
 * has not yet finished.
 */
package pl.sollatix.camera2.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;

import pl.sollatix.camera2.R;

public class TutorialOverlay {

	Context context;
	FrameLayout container;
	/**
	 * showStep indexes steps directly, so show() must fill it before any page change.
	 */
	View overlayView, steps[];

	/**
	 * True from the start of a cross-fade or hide until its final animation ends; while set, both
	 * showStep and hide ignore calls.
	 */
	boolean animating;
	boolean ready;
	/**
	 * Index into steps of the visible page; it changes only halfway through a cross-fade, once the
	 * old page is hidden.
	 */
	int currentStep;
	TutorialListener listener;

	public TutorialOverlay(Context context, FrameLayout container, TutorialListener listener) {
		this.context = context;
		this.container = container;
		this.listener = listener;
	}

	/**
	 * Every next and back button calls showStep with the page it leads to, and both close and done
	 * call hide(true), so leaving early and finishing notify the listener the same way. Listeners
	 * are set on each show(), since the overlay view may be newly inflated.
	 */
	private void bindButtons() {
		{
			View btnClose = overlayView.findViewById(R.id.overlay_close);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hide(true);
				}
			});
		}
		{
			View btnNext = overlayView.findViewById(R.id.overlay_next01);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(1);
				}
			});
		}
		{
			View btnBack = overlayView.findViewById(R.id.overlay_back10);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(0);
				}
			});
		}
		{
			View btnNext = overlayView.findViewById(R.id.overlay_next12);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(2);
				}
			});
		}
		{
			View btnBack = overlayView.findViewById(R.id.overlay_back21);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(1);
				}
			});
		}
		{
			View btnNext = overlayView.findViewById(R.id.overlay_next23);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(3);
				}
			});
		}
		{
			View btnBack = overlayView.findViewById(R.id.overlay_back32);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(2);
				}
			});
		}
		{
			View btnNext = overlayView.findViewById(R.id.overlay_next34);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(4);
				}
			});
		}
		{
			View btnBack = overlayView.findViewById(R.id.overlay_back43);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(3);
				}
			});
		}
		{
			View btnNext = overlayView.findViewById(R.id.overlay_next45);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(5);
				}
			});
		}
		{
			View btnBack = overlayView.findViewById(R.id.overlay_back54);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showStep(4);
				}
			});
		}
		{
			View btnDone = overlayView.findViewById(R.id.overlay_done);
			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hide(true);
				}
			});
		}
	}

	/**
	 * Ignores targets outside 0..5 and any call while an animation runs. Going from page 1 to 2:
	 * page 1 fades to 0 over 300 ms and is set GONE, currentStep becomes 2, page 2 is shown at
	 * alpha 0 and fades to 1 over another 300 ms, and only then is animating cleared. Asking for
	 * the current page fades it out and back in.
	 */
	public void showStep(final int step) {
		if(step >= 0 && step <= steps.length-1 && !animating) {
			animating = true;
			steps[currentStep].animate()
					.setDuration(300)
					.alpha(0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							steps[currentStep].setVisibility(View.GONE);
							currentStep = step;
							// Alpha is zeroed before the page becomes visible, so a page not yet
							// faded does not flash at full opacity first.
							steps[currentStep].setAlpha(0);
							steps[currentStep].setVisibility(View.VISIBLE);
							steps[currentStep].animate()
									.setDuration(300)
									.alpha(1)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											animating = false;
										}
									})
									.start();
						}
					})
					.start();
		}
	}

	/**
	 * Each call restarts at page 0 and rebinds the buttons and pages to the overlay now in the
	 * container.
	 */
	public void show(boolean animate) {
		overlayView = container.findViewById(R.id.tutorial_overlay);
		if(overlayView == null) {
			overlayView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tutorial_overlay, container, false);
			container.addView(overlayView);
		}
		bindButtons();

		//aggregate view parts for quick access
		steps = new View[6];
		steps[0] = overlayView.findViewById(R.id.overlay_step0);
		steps[1] = overlayView.findViewById(R.id.overlay_step1);
		steps[2] = overlayView.findViewById(R.id.overlay_step2);
		steps[3] = overlayView.findViewById(R.id.overlay_step3);
		steps[4] = overlayView.findViewById(R.id.overlay_step4);
		steps[5] = overlayView.findViewById(R.id.overlay_step5);

		//ensure state
		currentStep = 0;
		steps[0].setVisibility(View.VISIBLE);
		steps[1].setVisibility(View.GONE);
		steps[2].setVisibility(View.GONE);
		steps[3].setVisibility(View.GONE);
		steps[4].setVisibility(View.GONE);
		steps[5].setVisibility(View.GONE);

		// Without animate the overlay's visibility is left as the layout or an earlier state set
		// it.
		if(animate) {
			int cx = container.getWidth()/2, cy = container.getHeight()/2;
			int radius = Math.max(container.getWidth(), container.getHeight());
			Animator animator = ViewAnimationUtils.createCircularReveal(overlayView, cx, cy, 0, radius);
			overlayView.setVisibility(View.VISIBLE);
			animator.start();
		}
		// From here hide() may run; showStep does not check this flag.
		ready = true;
	}

	/**
	 * Fades the whole overlay out over 300 ms, then removes it. The listener is notified only when
	 * notifyListener is true.
	 */
	public void hide(final boolean notifyListener) {
		// A close tap during a page cross-fade is dropped rather than queued, because animating is
		// still set.
		if(ready && !animating && overlayView != null) {
			animating = true;
			overlayView.animate()
					.setDuration(300)
					.alpha(0.f)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Clearing ready and the view reference means a later hide() does
							// nothing until show() inflates a new overlay.
							ready = false;
							container.removeView(overlayView);
							overlayView = null;
							animating = false;
							//callback on complete
							if(notifyListener && listener != null) {
								listener.onTutorialDone();
							}
						}
					})
					.start();
		}

	}

	/**
	 * Called after the overlay has been removed, and only when hide was asked to notify.
	 */
	public static interface TutorialListener {
		void onTutorialDone();
	}
}
