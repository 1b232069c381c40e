package flipboard.gui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import flipboard.util.ImageLoader;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Shows one image or animated GIF, loaded through {@link ImageLoader}. The image view inside is
 * created on first use. While a GIF downloads, a thin progress bar runs along the bottom edge.
 * <p>
 * When ImageLoader finds the image neither in its disk cache nor loaded yet, it hands the request
 * back through {@link #setOnDemandImageUrl}; the view then loads it once it is attached to a
 * window and high priority, and fades the image in.
 */
public class FLMediaView extends FrameLayout {
    private static final long FADE_IN_DURATION_MS = 200;

    private ImageView imageView;
    private ProgressBar downloadProgressView;
    // Images are cropped to fill the view unless a caller asks otherwise.
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private int imageWidth;
    private int imageHeight;
    // A view is high priority until the page it is on says it is inactive.
    private boolean highPriority = true;
    private ImageLoader.ImageRequest onDemandRequest;
    private Disposable onDemandLoad;
    // The alpha a running fade-in is heading for, or NaN when none is running.
    private float fadeInAlpha = Float.NaN;

    public FLMediaView(Context context) {
        super(context);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The image view the loader draws into, added below every other child on first use.
     */
    public ImageView getOrCreateImageView() {
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(scaleType);
            addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return imageView;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setImageResource(int resId) {
        getOrCreateImageView().setImageResource(resId);
    }

    /**
     * The drawable shown now (the image, or a placeholder while it loads), or null.
     */
    public Drawable getDrawable() {
        return imageView != null ? imageView.getDrawable() : null;
    }

    public boolean hasNoImage() {
        return getDrawable() == null;
    }

    /**
     * Drops the shown image and any load still waiting for this view.
     */
    public void clear() {
        cancelOnDemandLoad();
        onDemandRequest = null;
        imageWidth = 0;
        imageHeight = 0;
        if (imageView != null) {
            imageView.animate().cancel();
            if (!Float.isNaN(fadeInAlpha)) {
                imageView.setAlpha(fadeInAlpha);
                fadeInAlpha = Float.NaN;
            }
            imageView.setImageDrawable(null);
        }
        if (downloadProgressView != null) {
            downloadProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * The size of the image to show, in pixels. A dimension the parent leaves open is then
     * measured from the image's aspect ratio.
     */
    public void setImageSize(int width, int height) {
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width;
            imageHeight = height;
            requestLayout();
        }
    }

    /**
     * High-priority views load first and play their GIFs.
     */
    public boolean isHighPriority() {
        return highPriority;
    }

    /**
     * Called as the page holding this view becomes active or inactive: an inactive page stops its
     * GIF, an active one starts it and loads an image that was waiting.
     */
    public void setPageActive(boolean active) {
        highPriority = active;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            if (active && isShown()) {
                ((Animatable) drawable).start();
            } else {
                ((Animatable) drawable).stop();
            }
        }
        if (active) {
            loadOnDemandIfReady();
        }
    }

    /**
     * GIF download progress from 0 to 1; 1 (or more) hides the progress bar.
     */
    public void setDownloadProgress(float progress) {
        if (progress >= 1f) {
            if (downloadProgressView != null) {
                downloadProgressView.setVisibility(View.GONE);
            }
            return;
        }
        if (downloadProgressView == null) {
            downloadProgressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            downloadProgressView.setMax(100);
            addView(downloadProgressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        downloadProgressView.setProgress((int) (Math.max(0f, progress) * 100));
        downloadProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a request the loader did not start, to run when this view is shown.
     */
    public void setOnDemandImageUrl(ImageLoader.ImageRequest request) {
        cancelOnDemandLoad();
        onDemandRequest = request;
        loadOnDemandIfReady();
    }

    private void loadOnDemandIfReady() {
        final ImageLoader.ImageRequest request = onDemandRequest;
        if (request == null || onDemandLoad != null || !highPriority || !isAttachedToWindow()) {
            return;
        }
        final ImageView target = getOrCreateImageView();
        // noFade makes the loader load right away instead of handing the request back here.
        onDemandLoad = request.noFade().loadInto(this).take(1).subscribe(view -> {
            onDemandRequest = null;
            onDemandLoad = null;
            float alpha = Float.isNaN(fadeInAlpha) ? target.getAlpha() : fadeInAlpha;
            fadeInAlpha = alpha;
            target.setAlpha(0f);
            target.animate().alpha(alpha).setDuration(FADE_IN_DURATION_MS)
                    .withEndAction(() -> fadeInAlpha = Float.NaN);
        }, error -> {
            onDemandLoad = null;
            error.printStackTrace();
        });
    }

    private void cancelOnDemandLoad() {
        if (onDemandLoad != null) {
            onDemandLoad.dispose();
            onDemandLoad = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadOnDemandIfReady();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending request stays, so the image loads again if the view comes back.
        cancelOnDemandLoad();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (imageWidth > 0 && imageHeight > 0) {
            if (widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.EXACTLY) {
                // Width given: the height follows the image, e.g. a 1000x500 image 600 px wide is
                // 300 px high.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = (int) ((long) width * imageHeight / imageWidth);
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int width = (int) ((long) height * imageWidth / imageHeight);
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
