/*
 * Abstract ViewPager adapter that creates a new black-backed FLMediaView for each page and loads
 * into it the image that the subclass's getImage picks for that item. The items are copied into
 * the adapter's own list. The views array tracks live page views by position: instantiateItem adds
 * them and destroyItem removes them. The page methods are final, so a subclass only chooses the
 * image.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import flipboard.core.R;
import flipboard.model.Image;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows an {@link FLMediaView} for each item
 */
public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    private final List<T> items;
    private SparseArray<View> views;

    public MediaPagerAdapter(List<T> items) {
        // Copying the list means later changes to the caller's list do not change the page count.
        this.items = new ArrayList<>();
        views = new SparseArray<>();
        setItems(items);
    }

    private T getItem(int position) {
        return items.get(position);
    }

    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public final View instantiateItem(final ViewGroup container, int position) {
        T item = getItem(position);
        FLMediaView image = new FLMediaView(container.getContext());
        image.setBackgroundResource(R.color.black);
        ImageLoader.create(container.getContext())
                .load(getImage(item))
                .into(image);
        // Keyed by position so destroyItem can drop the entry for the page it removes.
        views.put(position, image);
        container.addView(image);
        return image;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public abstract Image getImage(T item);
}
