// Stand-in for the GIF library's view (pl.droidsonroids.gif): a plain ImageView. A GIF set on it
// as a resource or as a GifDrawable shows its first frame.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
