/*
 * Feeds a RecyclerView with one row per AppSettings item, plus one trailing row inflated from a
 * separate layout. The adapter keeps the list reference and a static layout flag read from
 * UserPrefs, both refreshed by the constructor and by setMessages. On every bind a holder looks up
 * its views, loads images through Glide, fills three text views and passes them to ThemeUtils.
 * Taps and long presses hand the bound item's getBaseUrl() to UrlRouter.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.gartevia.studios.swipeforfacebook.activities.MessengerActivity;
import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class MessengerAdapter extends RecyclerView.Adapter<MessengerAdapter.MessageViewHolder> {

	private MessengerActivity activity;
	private LayoutInflater inflater;

	/**
	 * Static, so every MessengerAdapter instance shares one value, and the latest constructor or
	 * setMessages call decides how all rows are drawn.
	 */
	private static boolean flatCards;

	private ArrayList<AppSettings> messages = new ArrayList<>();


	public MessengerAdapter(MessengerActivity activity, ArrayList<AppSettings> messages) {
		this.activity = activity;
		this.messages = messages;
		this.inflater = LayoutInflater.from(activity);

		flatCards = UserPrefs.getUseCardsLayout(activity);
	}

	public void setMessages(ArrayList<AppSettings> messages) {
		this.messages = messages;

		flatCards = UserPrefs.getUseCardsLayout(activity);

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// One more than the list size, to make room for the trailing row; with 3 messages the
		// count is 4 and position 3 is that row.
		return messages.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Any position at or past the end of the list gets type 1, which onCreateViewHolder
		// inflates as item_messages_more; the trailing row is never bound.
		if (position >= 0 && position >= messages.size()) {
			return 1;
		}
		return super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(MessageViewHolder holder, int position) {
		if (position >= 0 && position < messages.size()) {
			holder.bind(messages.get(position));
		}
	}

	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View view = inflater.inflate(R.layout.item_messages_more, parent, false);
			return new MessageViewHolder(view);
		} else {
			View view = inflater.inflate(R.layout.item_message, parent, false);
			return new MessageViewHolder(view);
		}
	}

	protected class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		private AppSettings message;

		private CardView background;
		private ImageView image, imageSeen;
		private TextView title, description, timestamp;

		MessageViewHolder(View itemView) {
			super(itemView);
		}

		void bind(AppSettings message) {
			this.message = message;

			background = itemView.findViewById(R.id.message_background);

			// When the preference returns false, the card loses its corner radius and margins. The
			// new params are copied from the current ones, so width and height are kept.
			if (!flatCards) {
				background.setRadius(0);

				RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(background.getLayoutParams());

				layoutParams.setMargins(0, 0, 0, 0);
				background.setLayoutParams(layoutParams);
			}

			// Listeners are set again on each bind. The handlers read the message field, so a
			// recycled holder acts on the item it last bound.
			background.setOnClickListener(this);
			background.setOnLongClickListener(this);

			image = itemView.findViewById(R.id.message_image);
			imageSeen = itemView.findViewById(R.id.message_image_seen);

			if (message.getUserId() != null) {
				RequestBuilder<Drawable> requestBuilder = Glide.with(activity).load(message.getUserId());
				requestBuilder.apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
				requestBuilder.apply(RequestOptions.errorOf(R.mipmap.ic_facebook_logo).circleCrop());
				requestBuilder.into(image);

				// handle seen pictures
				if (message.isNightMode()) {
					// The second image is shown only when isNightMode() is true, loaded from the
					// same source with the same options. The else branch clears its drawable so a
					// recycled row keeps nothing from an earlier item.
					imageSeen.setVisibility(View.VISIBLE);
					requestBuilder = Glide.with(activity).load(message.getUserId());
					requestBuilder.apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
					requestBuilder.apply(RequestOptions.errorOf(R.mipmap.ic_facebook_logo).circleCrop());
					requestBuilder.into(imageSeen);
				} else {
					imageSeen.setImageResource(0);
					imageSeen.setVisibility(View.GONE);
				}
			} else {
				// Without a getUserId() value, the logo resource is loaded directly and the second
				// image stays hidden.
				Glide.with(activity).load(Integer.valueOf(R.mipmap.ic_facebook_logo)).into(image);

				imageSeen.setVisibility(View.GONE);
			}

			title = itemView.findViewById(R.id.message_title);
			title.setText(message.getAccountName());

			description = itemView.findViewById(R.id.message_description);
			description.setText(message.getSessionToken());

			timestamp = itemView.findViewById(R.id.message_timestamp);
			timestamp.setText(message.getLang());

			ThemeUtils.applyMessengerItemState(activity, message, background, title, description, timestamp);
		}

		@Override
		public void onClick(View v) {
			UrlRouter.openMessageLink(activity, message.getBaseUrl(), message.getAccountName());
		}

		@Override
		public boolean onLongClick(View v) {
			// A long press opens the thread only when chat heads are enabled; otherwise it acts
			// the same as a tap.
			if (Preferences.isChatHeadsEnabled(activity)) {
				UrlRouter.openMessageThread(activity, message.getBaseUrl());
			} else {
				UrlRouter.openMessageLink(activity, message.getBaseUrl(), message.getAccountName());
			}
			// Returning true consumes the long press, so the tap handler does not also fire.
			return true;
		}
	}
}
