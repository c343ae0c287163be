package kr.co.sysavan.sspush.v4;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * The notification builder and styles that sspush uses, over android.app.Notification.
 */
public class NotificationCompat {

	/**
	 * Each setter forwards to the one wrapped Notification.Builder and returns this, so calls
	 * chain.
	 */
	public static class Builder {
		final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			mBuilder.setTicker(ticker);
			return this;
		}

		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			mBuilder.setVibrate(pattern);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}

	public static class BigTextStyle {
		final Notification.BigTextStyle mStyle;

		public BigTextStyle(Builder builder) {
			// The style is attached to the builder's own Notification.Builder, so setters called
			// on that builder before build() still count.
			mStyle = new Notification.BigTextStyle(builder.mBuilder);
		}

		public BigTextStyle setBigContentTitle(CharSequence title) {
			mStyle.setBigContentTitle(title);
			return this;
		}

		public BigTextStyle bigText(CharSequence text) {
			mStyle.bigText(text);
			return this;
		}

		/**
		 * Builds from the wrapped Notification.Builder with this style applied; the big text needs
		 * this build(), not Builder.build().
		 */
		public Notification build() {
			return mStyle.build();
		}
	}

	public static class BigPictureStyle {
		final Notification.BigPictureStyle mStyle;

		public BigPictureStyle(Builder builder) {
			mStyle = new Notification.BigPictureStyle(builder.mBuilder);
		}

		public BigPictureStyle setBigContentTitle(CharSequence title) {
			mStyle.setBigContentTitle(title);
			return this;
		}

		public BigPictureStyle setSummaryText(CharSequence text) {
			mStyle.setSummaryText(text);
			return this;
		}

		public BigPictureStyle bigPicture(Bitmap picture) {
			mStyle.bigPicture(picture);
			return this;
		}

		public Notification build() {
			// The picture shows only in the notification built here through the style.
			return mStyle.build();
		}
	}
}
