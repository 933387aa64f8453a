/*
 * Backs a photo viewer pager that starts with one UrlConverter item and grows: preloadAdjacent
 * appends a page for an item's video URL when it is last and inserts one at the front for its
 * share URL when it is first. Each page view is tagged with its item's mobile URL, and
 * getItemPosition uses that tag to report where the item now sits, so existing pages follow
 * insertions. replacePost swaps in a matching item, rebinds its visible page and refreshes the
 * activity's info for the current page. bindPhoto, shared by both paths, wires the gestures and
 * chooses the Glide load.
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnViewDragListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.gartevia.studios.swipeforfacebook.activities.PhotoActivity;
import com.gartevia.studios.swipeforfacebook.data.UrlConverter;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.network.FacebookFetcher;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {
	
	final PhotoActivity activity;
	final LayoutInflater inflater;
	final ViewPager pager;
	
	/**
	 * Starts with the constructor's single item and only grows, since no method here removes
	 * entries.
	 */
	ArrayList<UrlConverter> items = new ArrayList<>();

	public PhotoPagerAdapter(PhotoActivity activity, ViewPager pager, UrlConverter item) {
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pager = pager;
		
		items = new ArrayList<>();
		items.add(item);
	}

	/**
	 * A plain load with no placeholder or thumbnail; the listener only hides the spinner, and
	 * returning false leaves Glide to set the drawable.
	 */
	private void loadGif(final View imageLayout, final PhotoView imageView, String url){
		RequestBuilder<Drawable> imageLoader =
				Glide.with(activity)
						.load(url);
		imageLoader.listener(new RequestListener<Drawable>() {
			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				imageLayout.findViewById(R.id.image_progress).setVisibility(View.GONE);
				return false;
			}

			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				imageLayout.findViewById(R.id.image_progress).setVisibility(View.GONE);
				return false;
			}
		});
		imageLoader.into(imageView);
	}

	private void loadImage(final View imageLayout, final PhotoView imageView, String url){
		RequestBuilder<Drawable> imageLoader =
				Glide.with(activity)
						.load(url);
		// Uses whatever the view already shows as the placeholder, so a rebind from replacePost
		// keeps the old image on screen while the new one loads.
		imageLoader.apply(new RequestOptions().placeholder(imageView.getDrawable()));
		// Asks Glide for a preview at a tenth of the full size first.
		imageLoader.thumbnail(0.1f);

		imageLoader.listener(new RequestListener<Drawable>() {
			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				imageLayout.findViewById(R.id.image_progress).setVisibility(View.GONE);
				return false;
			}
			@Override
			public boolean onLoadFailed(final @Nullable GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
				imageLayout.findViewById(R.id.image_progress).setVisibility(View.GONE);
				return false;
			}
		});
		imageLoader.into(imageView);
	}
	
	private void bindPhoto(final UrlConverter item, final View imageLayout){
		
		final PhotoView imageView = imageLayout.findViewById(R.id.fullSizedImage);

		String PhotoUrl = item.getLastUrl();
		String postUrl = item.getLinkUrl();
		String textUrl = item.getMessageUrl();

		imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
			@Override
			public void onPhotoTap(ImageView view, float x, float y) {
				// A visible toolbar means the info panel is showing, so a tap hides it; otherwise
				// the tap shows info for this page's item.
				if (activity.toolbarHolder.getVisibility() == View.VISIBLE){
					activity.hideInfo();
				}
				else
					activity.showInfo(item);
			}
		});

		imageView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
			@Override
			public void onOutsidePhotoTap(ImageView imageView) {
				if (activity.toolbarHolder.getVisibility() == View.VISIBLE){
					activity.hideInfo();
				}
				else
					activity.showInfo(item);
			}
		});

		imageView.setOnScaleChangeListener(new OnScaleChangedListener() {
			@Override
			public void onScaleChange(float scaleFactor, float focusX, float focusY) {
				if (scaleFactor > 1) {
					activity.hideInfo();
				}
			}
		});

		imageView.setOnViewDragListener(new OnViewDragListener() {
			@Override
			public void onDrag(float dx, float dy) {
				if (imageView.getScale() <= 1) {
					float horizontal = Math.abs(dy);
				}
			}
		});
		
		// A URL containing .gif anywhere goes through loadGif and returns early, which skips the
		// photo fetch below.
		if (PhotoUrl != null && !PhotoUrl.isEmpty()){
			if (PhotoUrl.contains(".gif")){
				loadGif(imageLayout, imageView, PhotoUrl);
				return;
			}
			else{
				loadImage(imageLayout, imageView, PhotoUrl);
			}
		}
		// Reached for still images or for items with no photo URL; loadPhotos runs when the
		// message URL or the link URL is missing or empty.
		if (textUrl != null && !textUrl.isEmpty() && postUrl != null && !postUrl.isEmpty()){

		}
		else{
			loadPhotos(item);
		}
		
	}

	private void onItemsChanged(){
		// reveal the swipe-back area once there is more than one photo
		if( items.size() > 1 && activity.swipeBackHidden){
			activity.swipeBackHidden = false;
			activity.findViewById(R.id.swipe_back_area).setVisibility(View.VISIBLE);
		}
		// Makes the pager call getItemPosition on every page, so moved pages are placed by their
		// tags.
		notifyDataSetChanged();
	}
	
	private void loadPhotos(UrlConverter item){

		if (item.getMbasicUrl() != null && !item.getMbasicUrl().isEmpty()){
			FacebookFetcher.fetchPhotos(activity, item.getMbasicUrl());
		}
	}

	public UrlConverter getCurrentPost(){
		return items.get(pager.getCurrentItem());
	}
	
	/**
	 * For example, with items [A] where A has both URLs, preloadAdjacent(0) appends V to give [A,
	 * V], then inserts S at 0 to give [S, A, V]. The view for A keeps its tag, and getItemPosition
	 * moves it to index 1.
	 */
	public void preloadAdjacent(int pos){
		
		UrlConverter item = items.get(pos);
		
		if (item.getVideoUrl() != null && !item.getVideoUrl().isEmpty()){
			if (pos+1 == items.size()){
				UrlConverter newItem = new UrlConverter();
				newItem.setRawUrl(item.getVideoUrl());
				items.add(newItem);
				onItemsChanged();
			}
		}

		if (item.getShareUrl() != null && !item.getShareUrl().isEmpty()){
			if (pos == 0){
				UrlConverter newItem = new UrlConverter();
				newItem.setRawUrl(item.getShareUrl());
				items.add(0, newItem);
				onItemsChanged();
			}
		}
	}
	
	public void replacePost(UrlConverter item){
		
		// Matching is by mutual substring on mobile URLs, so a shorter and a longer form of the
		// same address count as equal.
		String urlNew = item.getMobileUrl();
		
		if (urlNew == null || urlNew.isEmpty())
			//we don't replace posts with url-less ones
			return;
		
		for (int i = 0; i < items.size(); i++){
			
			UrlConverter u = items.get(i);
			String urlOld = u.getMobileUrl();
			
			if (urlOld != null && !urlOld.isEmpty()){
				
				if (urlOld.contains(urlNew) || urlNew.contains(urlOld)){
					items.set(i, item);
					notifyDataSetChanged();
					
					// Looks up the page by the old URL because that is the tag set when it was
					// inflated; the tag is not changed here, so the view keeps the old URL.
					View v = pager.findViewWithTag(urlOld);
					if (v != null){
						bindPhoto(item, v);
					}

					// Only the page on screen triggers neighbour preloading and an info refresh.
					if (pager.getCurrentItem() == i){
						preloadAdjacent(i);
						activity.bindInfo(item);
					}
				}
			}	
		}
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = ((View)object);
		// Cancels the Glide load for the page before it is removed.
		if (v.findViewById(R.id.fullSizedImage) != null){
			PhotoView imageView = v.findViewById(R.id.fullSizedImage);
			Glide.with(activity).clear(imageView);
		}

		container.removeView((RelativeLayout) object);
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Returns the current index of the first item whose mobile URL matches the tag: each side,
		// after UrlRouter.stripTrackingParams, is searched for in the other. Untagged pages and
		// pages with no match get POSITION_NONE, so the pager destroys and rebuilds them.
		View v = (View) object;
		if (v.getTag() != null){
			String url = (String)v.getTag();
			
			for (UrlConverter item : items){
				if (item.getMobileUrl() != null && !item.getMobileUrl().isEmpty()){
					
					if (url.contains(UrlRouter.stripTrackingParams(item.getMobileUrl())) || item.getMobileUrl().contains(UrlRouter.stripTrackingParams(url)))
						return items.indexOf(item);
				}
			}
			
			return POSITION_NONE;
		}
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		final View imageLayout = inflater.inflate(R.layout.item_photo, container, false);
		UrlConverter item = items.get(position);

		// Only items with a mobile URL get a tag, so untagged pages can never be matched in
		// getItemPosition.
		if (item.getMobileUrl() != null && !item.getMobileUrl().isEmpty())
			imageLayout.setTag(item.getMobileUrl());
		
		bindPhoto(item, imageLayout);

		container.addView(imageLayout);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (RelativeLayout) object;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
