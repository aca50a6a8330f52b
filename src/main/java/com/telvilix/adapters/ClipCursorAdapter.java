/*
 * Shows a camera's recorded clips. Each row shows the start time in the camera's time zone, the
 * duration, a readable file size, an event label, a thumbnail loaded in the background and, when
 * present, an animated GIF preview. Tapping the image opens VideoPlayerActivity with the clip and
 * device ids. The constructor looks up the camera's hardware id once; if it marks a doorbell,
 * fetched thumbnails are zoomed and cropped. Thumbnails go through the app-wide LRU bitmap cache
 * keyed by the raw URL. A task tag on each ImageView makes late results for a reused view get
 * dropped.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.VideoPlayerActivity;
import com.telvilix.adapters.viewholders.ClipViewHolder;
import com.telvilix.content.CamerasTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ClipCursorAdapter extends CursorRecyclerViewAdapter<ClipViewHolder> {
	/**
	 * The size units are decimal: 1000-based, not 1024-based.
	 */
	private static final float GB = 1E09F; // Gigabyte (GB).
	private static final float KB = 1000.0F; // Kilobyte (KB).
	private static final float MB = 1E06F; // Megabyte (MB).
	private final LayoutInflater mInflater;
	private final String mDeviceId;
	private final String mSerialNumber;
	private final Context mContext;
	private final TimeZone mTimeZone;
	/**
	 * SimpleDateFormat is not thread-safe; here it is used only from onBindViewHolder on the main
	 * thread. A sample result is "3:07:45 PM PST".
	 */
	private final SimpleDateFormat mFormatter = new SimpleDateFormat("h:mm:ss a zzz");
	private final Calendar mCalendar;
	private final ThreadPoolExecutor mTaskExecutor;
	private String mDeviceName;
	private String mHardwareId;
	private String mKeyCode;
	private boolean mIsDBCam;

	public ClipCursorAdapter(final Context context, final String deviceId, final String serialNumber, final TimeZone timeZone,
		final ThreadPoolExecutor taskExecutor) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mDeviceId = deviceId;
		mSerialNumber = serialNumber;
		mTimeZone = timeZone;
		mFormatter.setTimeZone(mTimeZone);
		// The calendar only carries the instant; the text's time zone comes from the formatter,
		// which was set to the camera's zone above.
		mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		mTaskExecutor = taskExecutor;

		final ContentResolver resolver = mContext.getContentResolver();
		final Uri uri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId);
		final String[] columns = {
			"hardware_id",
			"key_code",
		};
		// The query can return null or no rows; then the hardware id and key code stay null and
		// mIsDBCam stays false.
		final Cursor cursor = resolver.query(uri, columns, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mHardwareId = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
				mIsDBCam = CameraUtils.isDoorbell(mHardwareId);
				mKeyCode = cursor.getString(cursor.getColumnIndexOrThrow("key_code"));
			}

			// The cursor is closed whether or not a row was found.
			cursor.close();
		}
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public void onBindViewHolder(final ClipViewHolder holder, final Cursor cursor) {
		// Start time.
		final long time = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
		// start_time is taken as epoch milliseconds.
		mCalendar.setTimeInMillis(time);
		final String date = mFormatter.format(mCalendar.getTime());
		holder.mStart.setText(date);

		// Clip duration.
		final int duration = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
		final String length = mContext.getString(R.string.clip_length, duration);
		holder.mDuration.setText(length);

		// Clip file size.
		final long clipSize = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
		// For example, 1,500,000 bytes is at least MB, so it becomes "1.50" through size_mb; 999
		// bytes falls through to size_b with the raw long. String.format uses the default locale,
		// so the decimal separator may be a comma.
		final float size = clipSize;
		if (size >= GB) {
			final String formatted = String.format("%.3f", size / GB);
			holder.mSize.setText(mContext.getString(R.string.size_gb, formatted));
		}
		else if (size >= MB) {
			final String formatted = String.format("%.2f", size / MB);
			holder.mSize.setText(mContext.getString(R.string.size_mb, formatted));
		}
		else if (size >= KB) {
			final String formatted = String.format("%.1f", size / KB);
			holder.mSize.setText(mContext.getString(R.string.size_kb, formatted));
		}
		else {
			holder.mSize.setText(mContext.getString(R.string.size_b, clipSize));
		}

		// Event type.
		final String eventType = cursor.getString(cursor.getColumnIndexOrThrow("event_type"));
		// Matching is by prefix, so any event type starting with motion or pir gets the motion
		// label and every other type reads as unknown.
		if (eventType.startsWith("motion") ||
			eventType.startsWith("pir")) {
			holder.mType.setText(R.string.motion);
		}
		else {
			holder.mType.setText(R.string.unknown_type);
		}

		// Clip thumbnail.
		holder.mImage.setImageDrawable(null);
		// Both views are cleared first so a reused holder does not show the previous clip's image
		// while the new one loads.
		holder.mGIFView.clear();

		final String thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
		final GetThumbTask thumbTask = new GetThumbTask(holder.mImage, thumbUrl);
		// The tag marks the newest task for this ImageView; onPostExecute drops results from older
		// tasks for the same view.
		holder.mImage.setTag(thumbTask);
		thumbTask.execute(true);

		// Motion video.
		final String gifUrl = cursor.getString(cursor.getColumnIndexOrThrow("gif"));

		if (TextUtils.isEmpty(gifUrl)) {
			holder.mGIFView.setVisibility(View.GONE);
			holder.mImage.setVisibility(View.VISIBLE);
		}
		else {
			// Absolute URLs, those containing "://", are used as they are; relative ones are
			// prefixed with the fixed content host, exactly as the thumbnail task does.
			final String fixedUrl = gifUrl.contains("://") ? gifUrl :
				"https://content.clips.example/" + gifUrl;
			holder.mGIFView.setGifResource(fixedUrl);
			holder.mGIFView.setVisibility(View.VISIBLE);
			holder.mImage.setVisibility(View.GONE);
		}

		// Read now because the shared cursor will have moved to other rows before any click
		// happens.
		final String clipId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

		// Launch the video player.
		holder.mImage.setOnClickListener((View v) -> {
			final Intent intent = new Intent(mContext, VideoPlayerActivity.class);
			intent.putExtra("EXTRA_CLIP_ID", clipId);
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			mContext.startActivity(intent);
		});
	}

	@NonNull
	@Override
	public ClipViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View listItem = mInflater.inflate(R.layout.list_item_camera_clip, parent, false);
		// This holder is created without listeners; the click is set directly on the image in
		// onBindViewHolder.
		return new ClipViewHolder(listItem, null, null);
	}

	@Override
	public void onViewRecycled(@NonNull final ClipViewHolder holder) {
		// The GIF is cleared on recycle, before the base class handling runs.
		holder.mGIFView.clear();
		super.onViewRecycled(holder);
	}

	public void setDeviceName(final String name) {
		mDeviceName = name;
	}

	/**
	 * Runs on the shared task executor and delivers its drawable to the ImageView it was created
	 * for.
	 */
	private class GetThumbTask extends AsyncTask<Void, Void, Drawable> {
		final ImageView mImageView;
		final String mThumbUrl;

		GetThumbTask(final ImageView imageView, final String thumbUrl) {
			super(mTaskExecutor);
			mImageView = imageView;
			mThumbUrl = thumbUrl;
		}

		@Override
		protected Drawable doInBackground(Void... voids) {
			// A missing URL yields a null drawable, which leaves the image blank after the tag
			// check.
			if (TextUtils.isEmpty(mThumbUrl)) {
				return null;
			}

			Drawable drawable = null;

			// The cache key is the raw URL, not the prefixed one. Doorbell entries are stored
			// after cropping, so cache hits are used without cropping again.
			final CacheableBitmapDrawable wrapper = App.sBitmapLruCache.get(mThumbUrl);

			if (wrapper != null) {
				final Bitmap bitmap = wrapper.getBitmap();
				final RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
				// The corner radius is the longer side over 16; for example, a 320×180 bitmap gets
				// a 20 px radius.
				bitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 16F);
				drawable = bitmapDrawable;
			}
			else {
				final String url = mThumbUrl.contains("://") ? mThumbUrl : "https://content.clips.example/" + mThumbUrl;
				// A failed fetch returns null, which leaves drawable null and puts nothing in the
				// cache.
				Bitmap bitmap = CameraRequest.getThumbnail(url, mIsDBCam);

				if (null != bitmap) {
					if (mIsDBCam) {
						bitmap = ImageUtils.zoomAndCrop(bitmap);
					}

					// The cropped bitmap is cached so later binds skip both the network fetch and
					// the crop.
					App.sBitmapLruCache.put(mThumbUrl, bitmap);
					final RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
					bitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 16F);
					drawable = bitmapDrawable;
				}
			}

			return drawable;
		}

		@Override
		protected void onPostExecute(final Drawable drawable) {
			// Skips the result if the view has since been rebound to another clip, so a slow load
			// cannot overwrite the newer one.
			if (mImageView.getTag() != this) {
				return;
			}
			mImageView.setImageDrawable(drawable);
		}
	}
}
