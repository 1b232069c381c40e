package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import flipboard.model.Image;

import observers.EmptyConsumer;

import flipboard.util.ImageLoader;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Image that is intially cropped to the height of its parent ViewGroup, and then
 * can be panned such that all of the width can be viewed.
 */
public class PanningImageView extends MarginAwareViewGroup {

    /**
     * Single child, laid out at (0,0) with its unscaled measured size. Scaling makes it fit the
     * height.
     */
    ImageView imageView;

    /**
     * The maximum amount the ImageView can be moved to the left. Set when the image
     * is measured.
     */
    float maxTranslationX;

    /**
     * True when the image has been panned to its far edge; the pan animation does not
     * run while this is set.
     */
    boolean atEdge = false;

    int duration;

    // Store the last image URL, so the same image is not loaded again.
    String imageUrl = "";

    // The most recently requested image; results for any other image are ignored.
    Image pendingImage;

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        imageView = new ImageView(context);
        // Pivot at the top-left, so scaling keeps the left and top edges at the origin and
        // translationX is measured from the left edge.
        imageView.setPivotX(0.0f);
        imageView.setPivotY(0.0f);
        addView(imageView);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, flipboard.core.R.styleable.PanningImageView);
            Drawable src = a.getDrawable(flipboard.core.R.styleable.PanningImageView_android_src);
            // Duration defaults to 0, which makes the pan animation instant.
            int duration = a.getInt(flipboard.core.R.styleable.PanningImageView_android_duration, 0);
            boolean useHardwareLayer = a.getBoolean(flipboard.core.R.styleable.PanningImageView_useHardwareLayer, false);
            a.recycle();

            setDrawableAndDuration(src, duration);

            if (useHardwareLayer) {
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    /**
     * A null drawable keeps the current image, but the duration is still updated.
     */
    private void setDrawableAndDuration(Drawable drawable, int duration) {
        this.duration = duration;
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Cancels a running pan animation.
     */
    public void cancelAnimation() {
        imageView.animate().cancel();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = imageView.getDrawable();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        int drawableWidth;
        int drawableHeight;
        // With no drawable, the child is measured to this view's size, so the scale is 1 and
        // maxTranslationX is 0.
        if (drawable == null) {
            drawableWidth = getMeasuredWidth();
            drawableHeight = getMeasuredHeight();
        } else {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
        }

        imageView.measure(MeasureSpec.makeMeasureSpec(drawableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(drawableHeight, MeasureSpec.EXACTLY));
        // Worked example: a 400x300 view with a 1000x500 drawable gives scale 0.6, a scaled width
        // of 600, and maxTranslationX of -(600 - 400) = -200.
        float scale = (float)getMeasuredHeight() / imageView.getMeasuredHeight();
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);

        // Scaling to fit the height will always leave part of the image out of view, unless the
        // image height and PanningImageView height are the same. maxTranslationX is the
        // maximum distance the ImageView can be moved to the left.
        maxTranslationX = -(imageView.getMeasuredWidth() * scale - getMeasuredWidth());
    }

    public void setImage(final Image image) {
        // The URL match ignores case. imageUrl is recorded only in onComplete, so a second call
        // before the first load finishes starts another load.
        if (image != null) {
            pendingImage = image;
        }
        if (image == null || imageUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) {
            return;
        }
        ImageLoader.create(getContext()).load(image).fetchBitmap().observeOn(AndroidSchedulers.mainThread()).subscribe(new EmptyConsumer<Bitmap>() {

            @Override
            public void onNext(Bitmap bitmap) {
                if (pendingImage != image) {
                    return;
                }
                cancelAnimation();
                imageView.setTranslationX(0);
                atEdge = false;
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onComplete() {
                if (pendingImage != image) {
                    return;
                }
                imageUrl = image.getLargestAvailableUrl();
                // Re-measuring recomputes the scale and maxTranslationX for the new bitmap.
                requestLayout();
            }
        });
    }

    /**
     * Move image container by the given number of pixels. Positive values move the container to
     * the left, negative values on the right.
     */
    public void panBy(int deltaX) {
        // Translation stays between maxTranslationX (negative) and 0. For example, at -150 with
        // max -200, a deltaX of 80 gives -230, which is clamped to -200 and marks atEdge.
        float translationX = imageView.getTranslationX();
        float newTranslationX = translationX - deltaX;
        if (deltaX > 0) {
            if (translationX > maxTranslationX) {
                if (newTranslationX < maxTranslationX) {
                    imageView.setTranslationX(maxTranslationX);
                    atEdge = true;
                } else {
                    imageView.setTranslationX(newTranslationX);
                    atEdge = false;
                }
            } else {
                // Already at the left edge of the image.
                atEdge = true;
            }
        } else {
            // deltaX is 0 or negative
            if (translationX < 0) {
                // At 0 a negative delta changes nothing, and atEdge keeps its old value.
                if (newTranslationX > 0) {
                    // Move edge of image to edge of view
                    imageView.setTranslationX(0);
                } else {
                    imageView.setTranslationX(newTranslationX);
                }
                atEdge = false;
            }
        }
    }

    public void animateToEdge() { mayAnimate(); }

    public void mayAnimate() {
        if (!atEdge && imageView.getDrawable() != null) {
            post(new Runnable() {

                @Override
                public void run() {
                    // These values are read when the posted runnable runs, not when mayAnimate is
                    // called.
                    float initialTranslationX = imageView.getTranslationX();
                    float initialDuration = duration;
                    float totalTranslateX = maxTranslationX;
                    // The duration is scaled by the remaining distance. With a duration of 1000,
                    // max -200 and a current value of -50, the result is 1000 * (-150) / (-200) =
                    // 750 ms.
                    imageView.animate()
                            .translationX(maxTranslationX)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setDuration((long)(initialDuration * (totalTranslateX - initialTranslationX) / totalTranslateX))
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    float translationX = imageView.getTranslationX();
                                    // A cancelled animation also ends here, but it stops short of
                                    // the edge, so atEdge stays false.
                                    if (translationX == maxTranslationX) {
                                        atEdge = true;
                                    }
                                }
                            });
                }
            });
        }
    }
}
