/*
 * Shows one photo in a pager page. newInstance packs the arguments, onCreate reads them back, and
 * onCreateView finds the layout's image view. onActivityCreated fills that view first with the
 * MediaStore mini thumbnail for the id, then with the full file that Picasso loads from the path.
 * When the page's views go, onDestroyView cancels that load and clears the image.
 */
package pl.sollatix.camera2.browser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import pl.sollatix.camera2.R;

public class PhotoFragment extends Fragment {
    private String path;
    private long imageId;
    private ImageView imageView;

    /**
     * Arguments travel in the Bundle under the same keys read back in onCreate, so renaming a key on one
     * side only leaves path null and id zero.
     */
    public static PhotoFragment newInstance(String path, long imageId) {
        PhotoFragment f = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("extra_image_data", path);
        args.putLong("extra_image_id", imageId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_pager_fragment, container, false);
        imageView = (ImageView)view.findViewById(R.id.imageView);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            path = getArguments().getString("extra_image_data");
            imageId = getArguments().getLong("extra_image_id");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The thumbnail appears at once. With noPlaceholder, Picasso leaves it in place until the
        // full image replaces it, and fit waits until the view has been measured.
        Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        imageView.setImageBitmap(bmp);
        Picasso
                .with(getActivity())
                .load("file:" + path)
                .noPlaceholder()
                .fit()
                .centerInside()
                .into(imageView);

        // Taps on the photo go to the hosting activity only when it implements
        // View.OnClickListener; otherwise the image has no click handler.
        if (View.OnClickListener.class.isInstance(getActivity())){
            imageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imageView != null){
            // Cancelling stops a late load from drawing into a view whose page is gone.
            Picasso.with(getActivity()).cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }
    }
}
