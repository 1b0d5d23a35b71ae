package a.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Stand-in for the app's obfuscated image loader, handing on to Picasso.
 */
public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public Request a(String uri) {
        return new Request(picasso.load(uri));
    }

    public void a(ImageView view) {
        picasso.cancelRequest(view);
    }

    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        /** Keeps what the view shows until the image arrives. */
        public Request a() {
            creator.noPlaceholder();
            return this;
        }

        public Request b() {
            creator.fit();
            return this;
        }

        public Request d() {
            creator.centerInside();
            return this;
        }

        public void a(ImageView view) {
            creator.into(view);
        }
    }
}
