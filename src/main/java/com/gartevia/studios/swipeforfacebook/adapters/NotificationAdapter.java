/*
 * Feeds a RecyclerView from a list of ContentText items. Items with a non-empty caption become
 * "more" rows, and all others become notification rows. A notification row loads an author image
 * and an optional extra image through Glide and fills its text. Tapping it records the link, marks
 * the item seen, saves the whole list, refreshes two widgets and opens the link. A "more" row
 * starts FacebookFetcher and shows a spinner until the next rebind. The layout flag is static,
 * shared by all instances, and re-read whenever the list is replaced.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.network.FacebookFetcher;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private MainActivity activity;
	private LayoutInflater inflater;

	private static boolean flatCards;

	private ArrayList<ContentText> notifications = new ArrayList<>();

	public NotificationAdapter(MainActivity activity, ArrayList<ContentText> notifications) {
		this.activity = activity;
		this.notifications = notifications;
		this.inflater = LayoutInflater.from(activity);

		flatCards = UserPrefs.getUseCardsLayout(activity);
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes made by the caller show up in later
	 * binds.
	 */
	public ArrayList<ContentText> getNotifications() {
		return notifications;
	}

	public void setNotifications(ArrayList<ContentText> notifications) {
		this.notifications = notifications;

		flatCards = UserPrefs.getUseCardsLayout(activity);

		notifyDataSetChanged();
	}

	public void markAllSeen() {
		// Sets every item visible and then redraws all rows. A null or empty list leaves
		// everything unchanged and skips the refresh.
		if (notifications != null && !notifications.isEmpty()) {
			for (ContentText notification : notifications) {
				notification.setVisible(true);
			}

			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemCount() {
		// No extra row is added here; a "more" row is an ordinary list entry that has a caption.
		return notifications.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A caption such as "See more" gives type 1 and a MoreViewHolder. A null or "" caption
		// gives the default type and a NotificationViewHolder.
		if (notifications.get(position).getCaption() != null && !notifications.get(position).getCaption().equals("")) {
			return 1;   // "View more" item
		}

		return super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Any exception while binding is printed, and the row keeps whatever its views held
		// before, instead of crashing the list.
		try {
			if (holder instanceof NotificationViewHolder) {
				((NotificationViewHolder) holder).bind(position);
			} else if (holder instanceof MoreViewHolder) {
				((MoreViewHolder) holder).bind(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == 1) {
			view = inflater.inflate(R.layout.item_notif_more, parent, false);
			return new MoreViewHolder(view);
		}
		view = inflater.inflate(R.layout.item_notif, parent, false);
		return new NotificationViewHolder(view);
	}

	class BaseViewHolder extends RecyclerView.ViewHolder {
		BaseViewHolder(View itemView) {
			super(itemView);
		}

		/**
		 * Does nothing itself. Each subclass calls it and then reads the item at this position
		 * from the adapter's current list.
		 */
		void bind(int position) {

		}
	}

	private class MoreViewHolder extends BaseViewHolder implements View.OnClickListener {

		private ProgressBar loading;
		private CardView background;
		private TextView moreText;

		MoreViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		void bind(int position) {
			super.bind(position);

			bindMore(notifications.get(position));
		}

		void bindMore(ContentText notification) {
			background = itemView.findViewById(R.id.notif_background);
			background.setOnClickListener(this);

			// When the layout preference returns false, the corners and margins are removed, the
			// same as for notification rows.
			if (!flatCards) {
				background.setRadius(0);

				RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(background.getLayoutParams());

				layoutParams.setMargins(0, 0, 0, 0);
				background.setLayoutParams(layoutParams);
			}

			moreText = itemView.findViewById(R.id.notif_more);
			moreText.setText(notification.getCaption());

			loading = itemView.findViewById(R.id.notif_more_loading);
			// The spinner is hidden on every bind. After a click shows it, it stays visible until
			// the list is rebound, for example by setNotifications.
			loading.setVisibility(View.GONE);

			ThemeUtils.applySheetCard(activity, background, moreText);
		}

		@Override
		public void onClick(View v) {
			FacebookFetcher.fetchMoreNotifications(activity);
			loading.setVisibility(View.VISIBLE);
		}
	}

	private class NotificationViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

		private CardView background;
		private ImageView image, extraImage;
		private TextView description, timestamp;

		private ContentText notification;

		NotificationViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		void bind(int position) {
			super.bind(position);

			bindNotification(notifications.get(position));
		}

		void bindNotification(ContentText notification) {
			this.notification = notification;

			background = itemView.findViewById(R.id.notif_background);
			if (!flatCards) {
				background.setRadius(0);

				RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(background.getLayoutParams());

				layoutParams.setMargins(0, 0, 0, 0);
				background.setLayoutParams(layoutParams);
			}
			background.setOnClickListener(this);
			background.setOnLongClickListener(this);

			image = itemView.findViewById(R.id.notif_image);

			RequestBuilder<Drawable> requestBuilder;

			// With no getAuthor() value, the logo is loaded plainly, without circle crop or the
			// RGB_565 format.
			if (notification.getAuthor() != null) {
				requestBuilder = Glide.with(activity).load(notification.getAuthor());
				requestBuilder.apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
				requestBuilder.apply(RequestOptions.errorOf(R.mipmap.ic_facebook_logo).circleCrop());
			} else {
				requestBuilder = Glide.with(activity).load(Integer.valueOf(R.mipmap.ic_facebook_logo));
			}

			requestBuilder.into(image);

			extraImage = itemView.findViewById(R.id.notif_extra_image);

			// getTitle() is loaded into the extra image. If that load fails, the listener hides
			// the view, and returning false lets Glide go on with its usual failure handling.
			if (notification.getTitle() != null) {
				extraImage.setVisibility(View.VISIBLE);

				requestBuilder = Glide.with(activity).load(notification.getTitle());
				requestBuilder.apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));

				requestBuilder.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						extraImage.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						return false;
					}
				});
			} else {
				extraImage.setVisibility(View.GONE);
				// The logo is still loaded into the hidden view. into() then replaces any request
				// left from this holder's previous item, so a late image cannot appear on this
				// row.
				requestBuilder = Glide.with(activity).load(Integer.valueOf(R.mipmap.ic_facebook_logo));
			}

			requestBuilder.into(extraImage);

			description = itemView.findViewById(R.id.notif_description);
			description.setText(notification.getText());

			timestamp = itemView.findViewById(R.id.notif_timestamp);
			timestamp.setText(notification.getTimestamp());

			ThemeUtils.applyItemState(activity, notification, background, description, timestamp);
		}

		@Override
		public void onClick(View v) {
			// Saves the link as navigation item 0, marks the item seen and persists the entire
			// list. Then the card is restyled at once, without waiting for a rebind.
			String link = notification.getLink();
			UserPrefs2.setNavigationItem(activity, 0, link);
			notification.setVisible(true);
			UserPrefs2.setNotifications(activity, notifications);

			ActivityHelper.updateDualWidget(activity);
			ActivityHelper.updateNotificationsWidget(activity);

			background.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
			description.setTypeface(null, Typeface.NORMAL);
			timestamp.setTextColor(ContextCompat.getColor(activity, R.color.LIGHT_GRAY));

			if ((link.contains("l.facebook.com") || link.contains("lm.facebook.com"))) {
				UrlRouter.openLink(activity, link);
			} else {
                activity.openPeek(link, "");
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Unless the alternate layout is in use, the long press is consumed and nothing else
			// happens.
			if (!activity.useAlternateLayout) {
				return true;
			}

			String link = notification.getLink();
			UserPrefs2.setNavigationItem(activity, 0, link);
			notification.setVisible(true);
			UserPrefs2.setNotifications(activity, notifications);

			ActivityHelper.updateDualWidget(activity);
			ActivityHelper.updateNotificationsWidget(activity);

			// Repeats the tap's bookkeeping but leaves the timestamp color unchanged, then opens
			// openPeekActivity with false. Returning true keeps the tap handler from also firing.
			background.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
			description.setTypeface(null, Typeface.NORMAL);

            activity.openPeekActivity(link, "", false);

			return true;
		}
	}
}
