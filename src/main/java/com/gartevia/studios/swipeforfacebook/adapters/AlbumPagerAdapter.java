/*
 * Shows a swipeable gallery of full-size images, one page per URL in the list given to the
 * constructor. instantiateItem inflates a page, starts a Glide load into its PhotoView and wires
 * taps and zoom to the AlbumActivity overlays. destroyItem cancels that load before removing the
 * page. The inflated page view itself is the key object the ViewPager hands back, so
 * isViewFromObject compares by identity.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.gartevia.studios.swipeforfacebook.activities.AlbumActivity;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class AlbumPagerAdapter extends PagerAdapter {
	
	/**
	 * The owning screen; the visibility of its toolbarHolder decides whether a tap hides or shows
	 * the overlays.
	 */
	final AlbumActivity activity;
	/**
	 * Stored as passed and read on every getCount and instantiateItem call, so page i always loads
	 * urls.get(i).
	 */
	final ArrayList<String> urls;
	final LayoutInflater inflater;
	
	public AlbumPagerAdapter(AlbumActivity activity, FragmentManager fragmentManager, ArrayList<String> urls) {
		this.activity = activity;
		this.urls = urls;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = ((View)object);

		// Clearing the Glide request stops a load still in flight and releases the image before
		// the page leaves the container.
		if (v.findViewById(R.id.fullSizedImage) != null){
			PhotoView imageView = v.findViewById(R.id.fullSizedImage);
			Glide.with(activity).clear(imageView);
		}

		// The cast requires the root of item_photo to be a RelativeLayout.
		container.removeView((RelativeLayout) object);

	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		final View imageLayout = inflater.inflate(R.layout.item_photo, container, false);
		// The spinner stays visible until one of the two listener callbacks hides it.
		imageLayout.findViewById(R.id.image_progress).setVisibility(View.VISIBLE);

		final PhotoView photoView = imageLayout.findViewById(R.id.fullSizedImage);
		photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
			@Override
			public void onPhotoTap(ImageView view, float x, float y) {
				// Toolbar visibility serves as the overlay state: when it is visible a tap hides
				// the overlays, otherwise the tap shows them.
				if (activity.toolbarHolder.getVisibility() == View.VISIBLE){
					activity.hideOverlays();
				}
				else
					activity.showOverlays();
			}
		});

		photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
			@Override
			public void onOutsidePhotoTap(ImageView imageView) {
				if (activity.toolbarHolder.getVisibility() == View.VISIBLE){
					activity.hideOverlays();
				}
				else
					activity.showOverlays();
			}
		});

		photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
			@Override
			public void onScaleChange(float scaleFactor, float focusX, float focusY) {
				// Any zoom past 1x hides the overlays, and zooming back out does not show them
				// again.
				if (scaleFactor > 1) {
					activity.hideOverlays();
				}
			}
		});

		RequestBuilder<Drawable> imageLoader =
				Glide.with(activity)
						.load(urls.get(position));

		imageLoader.listener(new RequestListener<Drawable>() {
			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				// The view is resized to fill the page only once an image has arrived.
				photoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				imageLayout.findViewById(R.id.image_progress).setVisibility(View.GONE);
				// Returning false lets Glide still put the drawable into the PhotoView.
				return false;
			}
			@Override
			public boolean onLoadFailed(final @Nullable GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
				imageLayout.findViewById(R.id.image_progress).setVisibility(View.GONE);
				return false;
			}
		});
		
		imageLoader.into(photoView);

		container.addView(imageLayout);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This is an identity check, because instantiateItem returns the page view itself.
		return view == (RelativeLayout) object;
	}

	@Override
	public Parcelable saveState() {
		// No state is saved, so the pager has nothing to restore.
		return null;
	}
}
