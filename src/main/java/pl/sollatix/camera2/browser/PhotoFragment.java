package pl.sollatix.camera2.browser;

import a.a.a.t;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.a.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pl.sollatix.camera2.R;

/**
 * Pager page showing one photo: a thumbnail first, then the full image from the file path.
 */
public class PhotoFragment extends i {
    private String path;
    private long imageId;
    private ImageView imageView;

    /**
     * Arguments travel in the Bundle under the same keys read back in d, so renaming a key on one
     * side only leaves path null and id zero.
     */
    public static PhotoFragment newInstance(String path, long imageId) {
        PhotoFragment f = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("extra_image_data", path);
        args.putLong("extra_image_id", imageId);
        f.b(args);
        return f;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_pager_fragment, container, false);
        imageView = (ImageView)view.findViewById(R.id.imageView);
        return view;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        if (b() != null) {
            path = b().getString("extra_image_data");
            imageId = b().getLong("extra_image_id");
        }
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // The thumbnail from the content resolver is shown at once so the page is not blank while
        // the full image loads into the same view.
        Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(c().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        imageView.setImageBitmap(bmp);
        t
                .a(c())
                .a("file:" + path)
                .a()
                .b()
                .d()
                .a(imageView);

        // Clicks reach the host only when it implements View.OnClickListener; otherwise the image
        // takes no clicks.
        if (View.OnClickListener.class.isInstance(c())){
            imageView.setOnClickListener((View.OnClickListener) c());
        }
    }

    @Override
    public void o() {
        super.o();
        // Cancels any pending load for this view and drops its drawable so the bitmap is not held
        // after the page goes away.
        if (imageView != null){
            t.a(c()).a(imageView);
            imageView.setImageDrawable(null);
        }
    }
}
