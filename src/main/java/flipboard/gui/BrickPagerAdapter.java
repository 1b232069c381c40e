/*
 * Supplies one ViewPager page per config section. Each page shows the section's brick image with
 * an optional author line, an optional title, a gradient and a video icon. Pages removed in
 * destroyItem go into an ObjectPool keyed by the holder class, and instantiateItem asks the pool
 * for one before inflating a new one. The one-time layout setup (text sizes, title margins,
 * typeface, image size) therefore runs only on freshly inflated views, while the per-section
 * binding runs on every call. Tapping the image launches the bound section.
 */
package flipboard.gui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import flipboard.core.R;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

import java.util.List;

import text.ColorUtils;
import text.ObjectPool;

public class BrickPagerAdapter extends PagerAdapter {
	private List<ConfigSection> sections;
	Context context;
	private LayoutInflater inflater;
	private ObjectPool<Class> viewPool;

	public BrickPagerAdapter(Context context, List<ConfigSection> sections) {
		this.context = context;
		this.sections = sections;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.viewPool = new ObjectPool<Class>(1, sections.size());
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page object is the view itself, so that view is released under the same
		// BrickViewHolder key that instantiateItem acquires from.
		viewPool.release(BrickViewHolder.class, object);
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = viewPool.acquire(BrickViewHolder.class, View.class);
		final BrickViewHolder holder;
		// A null result means the pool had no spare view. The view is inflated with attachToRoot
		// false because it is added to the container at the end of this method.
		if (view == null) {
			view = inflater.inflate(R.layout.content_drawer_brick_item, container, false);
			holder = new BrickViewHolder(view);

			holder.author.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

			int padding = context.getResources().getDimensionPixelSize(R.dimen.content_drawer_brick_padding_top);
			int spacing = ColorUtils.dpToPx(context, 8);

			RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
			titleLayoutParams.setMargins(padding, spacing, padding, 0);
			holder.title.setLayoutParams(titleLayoutParams);

			holder.title.setTypeface(FlipboardManager.getInstance().getBoldSerifFont());

			ViewGroup.LayoutParams imageParams = holder.image.getLayoutParams();
			imageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			imageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

			// The holder rides on the view's tag so a pooled view can recover its child references
			// in the else branch without another lookup.
			view.setTag(holder);
		} else {
			holder = (BrickViewHolder) view.getTag();
		}

		// Everything from here on runs for both new and reused views, so every field a previous
		// section may have set is assigned again.
		final ConfigSection section = sections.get(position);
		holder.author.setText(section.subhead);
		holder.title.setText(section.getTitle());
		holder.author.setVisibility(section.brick.showAuthor ? View.VISIBLE : View.GONE);
		holder.title.setVisibility(section.brick.showTitle ? View.VISIBLE : View.GONE);

		//hide gradient when neither author nor title is visible
		boolean isAuthorOrTitleVisible = (section.brick.showAuthor || section.brick.showTitle);
		// The gradient is hidden only when both showAuthor and showTitle are false.
		holder.gradient.setVisibility(isAuthorOrTitleVisible ? View.VISIBLE : View.GONE);
		ImageLoader.create(context)
				.load(section.brick.getImageURL())
				.fit()
				.placeholder(R.drawable.light_gray_box)
				.into(holder.image);

		// The listener is replaced on each bind because a reused view would otherwise still launch
		// the section it showed before. It captures the final section of this call.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SectionLauncher.fromDrawerItem(section).startFromItem(context, "spotlight", null, null);
			}
		});
		holder.image.setTag(section);

		holder.videoIcon.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);

		// The view is attached here and detached in destroyItem.
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	/**
	 * Caches the child views of one brick layout, so binding a reused page needs no view lookups.
	 */
	static class BrickViewHolder {
		FLMediaView image;
		FLStaticTextView title;
		FLStaticTextView author;
		View videoIcon;
		View gradient;

		public BrickViewHolder(View view) {
			image = view.findViewById(R.id.brickImage);
			title = view.findViewById(R.id.brickTitle);
			author = view.findViewById(R.id.brickAuthor);
			videoIcon = view.findViewById(R.id.brickVideoIcon);
			gradient = view.findViewById(R.id.brick_gradient);
		}
	}
}
