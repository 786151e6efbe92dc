// Stand-in for Media3's AspectRatioFrameLayout (Media3 is not served here): a FrameLayout that
// measures itself to the aspect ratio it is given, fitting inside its bounds.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private int resizeMode = RESIZE_MODE_FIT;
    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    /** Width divided by height; zero or less leaves the bounds as they are. */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio == aspectRatio) return;
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Any mode other than fit leaves the bounds as measured, while Media3's layout also
        // handles fixed-width, fixed-height, fill and zoom and skips resizing within about one
        // percent of the ratio.
        if (aspectRatio <= 0f || resizeMode != RESIZE_MODE_FIT || width == 0 || height == 0) return;
        if (aspectRatio > (float) width / height) {
            height = Math.round(width / aspectRatio);
        } else {
            width = Math.round(height * aspectRatio);
        }
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
