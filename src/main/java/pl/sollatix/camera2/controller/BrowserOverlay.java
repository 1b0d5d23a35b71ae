/*
 * Opens a full-screen photo browser over a container with a circular reveal that grows from the
 * touch point and later shrinks back to it. show inflates or reuses the overlay, wires its views,
 * starts the reveal and builds a ViewPager whose pages are PhotoFragment instances over the photos
 * in PhotoStore. A single tap on the pager fades the action panel and close button out or back in.
 * Share, edit and delete act on the photo of the current page. refresh reloads PhotoStore and
 * rebuilds the pages on the UI thread, and hide ends in removeOverlay, which empties the pager and
 * drops the view.
 */
package pl.sollatix.camera2.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import pl.sollatix.camera2.R;
import pl.sollatix.camera2.browser.PhotoFragment;
import pl.sollatix.camera2.browser.PhotoStore;

public class BrowserOverlay implements  View.OnClickListener {
    private final static DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);
    /**
     * Whether the actions panel and close button are shown; a tap on the pager flips it.
     */
    boolean expanded = true;
    public boolean visible;
    /**
     * Set while the hide animation runs, so a second hide is ignored until removeOverlay clears
     * it.
     */
    boolean animating;
    /**
     * The point passed to show; hide reuses it so the overlay shrinks back to where it grew from.
     */
    Point touchPoint;

    FragmentActivity activity;
    FrameLayout container;
    View overlay;
    View actionsPanel;
    View emptyView;
    View closeButton;
    View shareButton;
    View editButton;
    View deleteButton;
    private ViewPager pager;
    private PhotoPagerAdapter adapter;
    Listener listener;

    public BrowserOverlay(FragmentActivity activity, FrameLayout container, Listener listener) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
    }

    /**
     * Hides the actions panel and shows the empty view: with true they fade, with false both
     * switch at once, used when the pager opens with no photos.
     */
    private void showEmptyView(boolean animate){
        if (animate){
            actionsPanel.animate().alpha(0).withEndAction(new Runnable(){
                @Override
                public void run() {
                    actionsPanel.setVisibility(View.GONE);
                }
            }).start();
            emptyView.setAlpha(0);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.animate().alpha(1).start();
        }
        else {
            actionsPanel.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void setupPager(){
        PhotoStore.init(activity);

        // PhotoStore is reloaded on every show, so the pager counts the photos as they are now.
        adapter = new PhotoPagerAdapter(activity.getSupportFragmentManager(), PhotoStore.count());
        pager.setAdapter(adapter);
        pager.setPageMargin((int)activity.getResources().getDimension(R.dimen.horizontal_page_margin));
        // Two pages on each side of the current one stay built, so up to five PhotoFragment
        // instances live at a time.
        pager.setOffscreenPageLimit(2);

        if (PhotoStore.count() < 1){
            showEmptyView(false);
        }
    }

    private void refreshPager(){
        PhotoStore.init(activity);
        // The adapter keeps its own count, so it must take the new store's size before
        // notifyDataSetChanged, or the pager would ask for positions the store no longer has.
        adapter.count = PhotoStore.count();
        adapter.notifyDataSetChanged();
        if (PhotoStore.count() < 1){
            showEmptyView(true);
        }
    }

    private void removeOverlay(){
        // Dropping the count to zero before removing the view makes the pager destroy its pages,
        // so their fragments leave the activity's fragment manager along with the overlay. adapter
        // is null until setupPager has run once.
        if (adapter != null){
            adapter.count = 0;
            adapter.notifyDataSetChanged();
        }
        container.removeView(overlay);
        overlay = null;
        animating = false;
        // visible is cleared only here, once the shrink has ended, so show is ignored while a hide
        // is still running.
        visible = false;
    }

    private void setupViews() {
        // The overlay's own id matches no case in onClick; being clickable keeps taps from
        // reaching the views under it.
        overlay.setOnClickListener(this);

        final GestureDetector tapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (expanded) {
                    collapseActions();
                } else {
                    expandActions();
                }
                return false;
            }
        });

        pager = (ViewPager) overlay.findViewById(R.id.pager);
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                // Returning false passes each event on to the pager, so swipes still turn pages
                // while the detector only watches for single taps.
                return false;
            }
        });

        actionsPanel = overlay.findViewById(R.id.actionsPanel);
        emptyView = overlay.findViewById(R.id.emptyView);
        closeButton = overlay.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        shareButton = overlay.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this);
        editButton = overlay.findViewById(R.id.editButton);
        editButton.setOnClickListener(this);
        deleteButton = overlay.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);
    }

    private void collapseActions() {
        expanded = false;
        // Cancelling first lets a quick second tap take over from a fade still running. The panel
        // and close button are set GONE only when the fade-out ends.
        actionsPanel.animate().cancel();
        actionsPanel.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                actionsPanel.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
            }
        }).start();
        closeButton.animate().cancel();
        closeButton.animate().alpha(0).start();
    }

    private void expandActions() {
        expanded = true;
        // With no photo left there is nothing for the actions to act on.
        actionsPanel.setVisibility(PhotoStore.count() > 0 ? View.VISIBLE : View.GONE);
        // Views left GONE by a collapse are made visible before their alpha rises from wherever
        // the last fade stopped.
        closeButton.setVisibility(View.VISIBLE);
        actionsPanel.animate().cancel();
        actionsPanel.animate().alpha(1).start();
        closeButton.animate().cancel();
        closeButton.animate().alpha(1).start();
    }

    private void showDeleteDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete this picture?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The photo is chosen when Delete is pressed, from the page current at
                        // that moment. deleteMedia gets its content URI along with this overlay.
                        MediaHelper.deleteMedia(PhotoStore.getPhoto(pager.getCurrentItem()).getUri(), activity, BrowserOverlay.this);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setCancelable(false)
                .create();

        // The window is shown unfocusable so the dialog does not change the system bars. It then
        // takes the activity's system UI flags and is made focusable again so its buttons respond.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility( activity.getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void hide() {
        if (!visible || animating || overlay == null) return;

        animating = true;

        // The listener is told before the shrink starts, not when it ends.
        listener.onHiding();

        // Both reveals use the distance from the touch point to the farthest corner: for 1080 by
        // 1920 and a touch at 200, 300, the far offsets are 880 and 1620, giving a radius of 1843.
        int farCornerX = touchPoint.x < (container.getWidth() / 2) ? container.getWidth() - touchPoint.x : touchPoint.x;
        int farCornerY = touchPoint.y < (container.getHeight() / 2) ? container.getHeight() - touchPoint.y : touchPoint.y;

        int radius = (int)Math.sqrt(Math.pow(farCornerX, 2) + Math.pow(farCornerY, 2));

        Animator anim = ViewAnimationUtils.createCircularReveal(overlay, touchPoint.x, touchPoint.y, radius, 0);

        anim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                removeOverlay();
            }
        });
        anim.start();
    }

    public void show(Point touchPoint) {
        if (visible) return;

        visible = true;
        // The overlay is inflated afresh, with its actions shown.
        expanded = true;

        this.touchPoint = touchPoint;

        overlay = container.findViewById(R.id.browser_overlay);

        if (overlay == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            overlay = inflater.inflate(R.layout.browser_overlay, container, false);
            container.addView(overlay);
        }

        setupViews();

        int farCornerX = this.touchPoint.x < (container.getWidth() / 2) ? container.getWidth() - this.touchPoint.x : this.touchPoint.x;
        int farCornerY = this.touchPoint.y < (container.getHeight() / 2) ? container.getHeight() - this.touchPoint.y : this.touchPoint.y;

        int radius = (int)Math.sqrt(Math.pow(farCornerX, 2) + Math.pow(farCornerY, 2));

        Animator anim = ViewAnimationUtils.createCircularReveal(overlay, this.touchPoint.x, this.touchPoint.y, 0, radius);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onShown fires only after the reveal has fully grown.
                listener.onShown();
            }
        });
        overlay.setVisibility(View.VISIBLE);
        anim.start();

        // The pager is built after the reveal has started, so photos load while the overlay grows.
        setupPager();
    }

    public void refresh() {
        if (activity != null) {
            // Posting to the UI thread lets refresh be called from any thread; with no activity it
            // does nothing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPager();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.closeButton:
                hide();
                break;
            case R.id.shareButton:
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Share and edit pass the MediaStore content URI of the current page's photo,
                // typed image/jpeg, through a chooser.
                intent.putExtra(Intent.EXTRA_STREAM, PhotoStore.getPhoto(pager.getCurrentItem()).getUri());
                intent.setType("image/jpeg");
                activity.startActivity(Intent.createChooser(intent, "Share to"));
                break;
            case R.id.editButton:
                intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_EDIT);
                intent.setDataAndType(PhotoStore.getPhoto(pager.getCurrentItem()).getUri(), "image/jpeg");
                activity.startActivity(Intent.createChooser(intent, "Edit with"));
                break;
            case R.id.deleteButton:
                showDeleteDialog();
                break;
        }
    }

    public interface Listener {
        void onShown();
        void onHiding();
    }

    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Set from PhotoStore.count by setupPager and refreshPager, and to zero by removeOverlay;
         * getCount reports it.
         */
        public int count;

        public PhotoPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are recreated whenever the data set changes
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page reads PhotoStore by the same position at the moment the pager asks for it.
            return PhotoFragment.newInstance(PhotoStore.getPhoto(position).path, PhotoStore.getPhoto(position).imageId);
        }

        @Override
        public int getCount() {
            return count;
        }
    }
}
