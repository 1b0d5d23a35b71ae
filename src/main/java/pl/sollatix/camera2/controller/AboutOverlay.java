/*
 * Shows an about screen over a container with a circular reveal and fills in the app name and
 * version. Taps on its buttons open web pages, a feedback email, or market and share actions, or
 * go to the listener. show reuses an overlay already in the container or inflates one; hide
 * shrinks it and removes it once the animation ends. visible and dismissing together keep hide
 * from starting twice, and they let a show during a pending hide keep the view. The close and
 * tutorial buttons hide the overlay and tell the listener onDismissed, and the tutorial button
 * adds onTutorialRequested shortly after.
 */
package pl.sollatix.camera2.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.sollatix.util.AppUtils;
import pl.sollatix.camera2.R;

public class AboutOverlay implements View.OnClickListener {
    /**
     * True from show until a hide animation has ended and removed the view.
     */
    public boolean visible;
    /**
     * Set while a hide animation runs; its end handler removes the view only if this is still set.
     */
    boolean dismissing;

    Context context;
    View overlay;
    FrameLayout container;
    Listener listener;

    public AboutOverlay(Context context, FrameLayout container, Listener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;
    }

    public void show(){
        overlay = container.findViewById(R.id.about_overlay);

        // Looking the overlay up by id first keeps a second show from adding a second copy to the
        // container.
        if (overlay == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            overlay = inflater.inflate(R.layout.about_overlay, container, false);
            container.addView(overlay);
        }

        // The label reads the app name, a space and the installed version name; if the package
        // lookup fails, only the name is shown.
        try {
            ((TextView)overlay.findViewById(R.id.appNameLabel)).setText(context.getString(R.string.app_name) + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ((TextView)overlay.findViewById(R.id.appNameLabel)).setText(context.getString(R.string.app_name));
        }

        // Every button routes to onClick here, which tells them apart by view id.
        overlay.findViewById(R.id.trelloButton).setOnClickListener(this);
        overlay.findViewById(R.id.contactUsButton).setOnClickListener(this);
        overlay.findViewById(R.id.privacyPolicyButton).setOnClickListener(this);
        overlay.findViewById(R.id.rateUsButton).setOnClickListener(this);
        overlay.findViewById(R.id.shareUsButton).setOnClickListener(this);
        overlay.findViewById(R.id.facebookButton).setOnClickListener(this);
        overlay.findViewById(R.id.twitterButton).setOnClickListener(this);
        overlay.findViewById(R.id.googleButton).setOnClickListener(this);
        overlay.findViewById(R.id.showTutorialButton).setOnClickListener(this);
        overlay.findViewById(R.id.closeAboutButton).setOnClickListener(this);

        int centerX = container.getWidth() / 2;
        int centerY = container.getHeight() / 2;
        int startRadius = 0;
        // A radius of the larger side always reaches the corners from the centre: for 1080 by 1920
        // the half diagonal is about 1101, below 1920.
        int endRadius = Math.max(container.getWidth(), container.getHeight());

        Animator anim = ViewAnimationUtils.createCircularReveal(overlay, centerX, centerY, startRadius, endRadius);
        overlay.setVisibility(View.VISIBLE);
        anim.start();

        visible = true;
        // A hide still shrinking this overlay leaves it in place.
        dismissing = false;
    }

    public void hide(){
        // Ignored when nothing is shown, when a hide is already under way, or when the view was
        // never created.
        if (!visible || dismissing || overlay == null) return;

        dismissing = true;

        int centerX = container.getWidth() / 2;
        int centerY = container.getHeight() / 2;
        int startRadius = Math.max(container.getWidth(), container.getHeight());
        int endRadius = 0;

        Animator anim = ViewAnimationUtils.createCircularReveal(overlay, centerX, centerY, startRadius, endRadius);

        anim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!dismissing) return;
                visible = false;
                container.removeView(overlay);
                overlay = null;
                dismissing = false;
            }
        });
        anim.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.showTutorialButton:
                hide();
                listener.onDismissed();
                // The tutorial request is posted 300 ms later on this thread's looper, after the
                // hide has started and the listener has been told of the dismissal.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        listener.onTutorialRequested();
                    }
                }, 300);
                break;
            case R.id.trelloButton:
                // Each link button opens a fixed web address with ACTION_VIEW, leaving the choice
                // of app to the system.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://trello.com/b/00000000/camera-app-board"));
                context.startActivity(browserIntent);
                break;
            case R.id.contactUsButton:
                String subject = context.getString(R.string.app_name) + " Feedback";
                // The feedback body is prefilled with the app version and the device maker, model,
                // product, Android release and build id, then leaves room for the user's own text.
                String text = "App version: " + AppUtils.getAppVersionName(context) + "\nDevice: " + Build.MANUFACTURER + ", " + Build.MODEL + " (" + Build.PRODUCT + "), Android " + Build.VERSION.RELEASE + " (" + Build.ID + ")\n\nAdditional comments:\n";
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                break;
            case R.id.rateUsButton:
                AppUtils.openOwnMarketPage(context);
                break;
            case R.id.shareUsButton:
                AppUtils.shareApp(context);
                break;
            case R.id.facebookButton:
                Intent facebook = new Intent(Intent.ACTION_VIEW);
                facebook.setData(Uri.parse("https://www.facebook.com/appmaker"));
                context.startActivity(facebook);
                break;
            case R.id.twitterButton:
                Intent twitter = new Intent(Intent.ACTION_VIEW);
                twitter.setData(Uri.parse("https://twitter.com/appmaker"));
                context.startActivity(twitter);
                break;
            case R.id.googleButton:
                Intent google = new Intent(Intent.ACTION_VIEW);
                google.setData(Uri.parse("https://plus.google.com/100000000000000000000"));
                context.startActivity(google);
                break;
            case R.id.privacyPolicyButton:
                Intent privacy = new Intent(Intent.ACTION_VIEW);
                privacy.setData(Uri.parse("http://appmaker.example/privacy"));
                context.startActivity(privacy);
                break;
            case R.id.closeAboutButton:
                // Closing hides the overlay and tells the listener at once, not after the
                // animation ends.
                hide();
                listener.onDismissed();
                break;
        }
    }

    /**
     * Implemented by the owner of the overlay to learn when it is closed and when the tutorial
     * should start.
     */
    public interface Listener {
        void onDismissed();
        void onTutorialRequested();
    }
}
