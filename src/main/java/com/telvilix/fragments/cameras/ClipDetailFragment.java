package com.telvilix.fragments.cameras;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.VideoPlayerActivity;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;
import com.telvilix.workers.ClipRetrievalWorker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * This Fragment displays information about a Clip.
 */
@SuppressWarnings({"WeakerAccess", "CStyleArrayDeclaration"})
public class ClipDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CamerasTable, VideoClipsTable {
    /*
     * Constants.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat sFormatter = new SimpleDateFormat("h:mm:ss a zzz");

    // Decimal units, so 1 KB is 1,000 bytes. These are floats so the divisions in updateUI keep
    // fractions: 2,500,000 bytes shows as "2.50" MB.
    private static final float KB = 1_000;
    private static final float MB = KB * KB;
    private static final float GB = MB * KB;

    // The id of this Clip.
    private String mClipId;

    // The id of this Clip's Camera.
    private String mDeviceId;

    // Whether or not the Camera has been loaded.
    private boolean mCameraLoaded;

    // Whether or not the Clip has been loaded.
    private boolean mClipLoaded;

    // Whether this Camera is a doorbell.
    private boolean mIsDoorbell;

    // The hardwareId of this Camera.
    private String mHardwareId;

    // The start time of this Clip, in GMT milliseconds.
    private long mStartTime;

    // The end time of this Clip, in GMT milliseconds.
    private long mEndTime;

    // The duration of this Clip.
    private int mDuration;

    // The url of the thumbnail for this Clip.
    private String mThumbUrl;

    // The size of this Clip.
    private long mSize;

    // The position of this Clip in the list.
    private int mPosition;

    // The event type of this Clip.
    private String mType;

    // The TextView that displays the duration of this Clip.
    private TextView mDurationView;

    // The ImageView that displays the thumbnail for this Clip.
    private ImageView mImageView;

    // The TextView that displays the size of this Clip.
    private TextView mSizeView;

    // The TextView that displays the start time of this Clip.
    private TextView mStartView;

    // The TextView that displays the type of this Clip.
    private TextView mTypeView;

    // Whether or not the GetThumbTask has been executed.
    private final AtomicBoolean mThumbTaskCalled = new AtomicBoolean();

    // The ThreadPoolExecutor to use.
    private ThreadPoolExecutor mTaskExecutor;

    // Create a new instance of this Fragment.
    public static ClipDetailFragment newInstance(String clipId, String deviceId, int position,
            ThreadPoolExecutor taskExecutor) {
        // The ids and position are also kept as arguments, which come back when the system
        // recreates the Fragment; the executor does not, and onCreate then uses the app's.
        ClipDetailFragment fragment = new ClipDetailFragment();
        fragment.setClipId(clipId);
        fragment.setDeviceId(deviceId);
        fragment.setPosition(position);
        fragment.setTaskExecutor(taskExecutor);
        Bundle args = new Bundle();
        args.putString("clip_id", clipId);
        args.putString("device_id", deviceId);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setClipId(requireArguments().getString("clip_id"));
        setDeviceId(requireArguments().getString("device_id"));
        setPosition(requireArguments().getInt("position"));
        if (mTaskExecutor == null) {
            setTaskExecutor(App.sMainExecutor);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads the Camera row and loader 1 reads the Clip row. The Clip loader is
        // started only from the Camera result, so mHardwareId is set before the Clip branch passes
        // it to ClipRetrievalWorker.
        if (id == 0) {
            String[] projection = { "timezone_id", "hardware_id" };
            return new CursorLoader(App.getInstance(), CamerasTable.CONTENT_URI, projection,
                    "device_id_fkey = ?", new String[] { mDeviceId }, null);
        } else {
            return new CursorLoader(App.getInstance(), VideoClipsTable.CONTENT_URI, null,
                    "_id = ?", new String[] { mClipId }, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clip_detail, container, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (data != null && data.moveToFirst()) {
            if (loader.getId() == 0) {
                // This is the Camera data.
                final int columnIndex = data.getColumnIndexOrThrow("timezone_id");
                final String timeZoneId = data.getString(columnIndex);
                final TimeZone timeZone;
                // A null or empty id falls back to GMT. TimeZone.getTimeZone also returns GMT for
                // an id it does not recognize.
                if (TextUtils.isEmpty(timeZoneId)) {
                    timeZone = TimeZone.getTimeZone("GMT");
                } else {
                    timeZone = TimeZone.getTimeZone(timeZoneId);
                }
                // sFormatter is static, so this time zone applies to every ClipDetailFragment that
                // formats afterwards, not only this one.
                sFormatter.setTimeZone(timeZone);
                final int hardwareIndex = data.getColumnIndexOrThrow("hardware_id");
                mHardwareId = data.getString(hardwareIndex);
                mIsDoorbell = CameraUtils.isDoorbell(mHardwareId);
                mCameraLoaded = true;
                // restartLoader rather than initLoader, so each Camera result reloads the Clip row
                // with the current hardware id.
                LoaderManager.getInstance(this).restartLoader(1, null, this);
            } else {
                // This is the Clip data.
                final int startIndex = data.getColumnIndexOrThrow("start_time");
                mStartTime = data.getLong(startIndex);
                final int thumbIndex = data.getColumnIndexOrThrow("thumb");
                mThumbUrl = data.getString(thumbIndex);
                final int endIndex = data.getColumnIndexOrThrow("end_time");
                mEndTime = data.getLong(endIndex);
                final int lengthIndex = data.getColumnIndexOrThrow("length");
                mDuration = data.getInt(lengthIndex);
                final int sizeIndex = data.getColumnIndexOrThrow("size");
                mSize = data.getLong(sizeIndex);
                final int typeIndex = data.getColumnIndexOrThrow("event_type");
                mType = data.getString(typeIndex);
                mClipLoaded = true;
                // An end time of 0 means the Clip is unfinished. Retrieval is enqueued again every
                // time the Clip loader delivers a row that is still unfinished.
                if (mEndTime == 0) {
                    // The Clip is not finished yet, so have it retrieved.
                    boolean supportsClipStitching = CameraUtils.supportsClipStitching(mDeviceId);
                    ClipRetrievalWorker.enqueueWork(mClipId, mHardwareId, supportsClipStitching);
                }
            }
            // Both rows are needed: the Camera row sets the formatter's time zone and the Clip row
            // supplies the values shown.
            if (mCameraLoaded && mClipLoaded) {
                updateUI();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        view.setOnClickListener(v -> {
            // Taps are ignored while the Clip is unfinished.
            if (mEndTime == 0) {
                return;
            }
            Context context = App.getInstance();
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("EXTRA_CLIP_ID", mClipId);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            intent.putExtra("position", mPosition);
            startActivity(intent);
        });
        final int colorLight = Branding.getInstance().getPrimaryColorLight();
        view.findViewById(R.id.image_frame).setBackgroundColor(colorLight);
        mDurationView = view.findViewById(R.id.duration);
        mImageView = view.findViewById(R.id.clip_image);
        mSizeView = view.findViewById(R.id.size);
        mStartView = view.findViewById(R.id.start_time);
        mTypeView = view.findViewById(R.id.type);
        mThumbTaskCalled.set(false);
        // Only the Camera loader starts here, and it chains to the Clip loader.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    // Set this Clip's id.
    public void setClipId(String clipId) {
        mClipId = clipId;
    }

    // Set this Clip's deviceId.
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    // Set this Clip's position in the list.
    public void setPosition(int position) {
        mPosition = position;
    }

    // Set this Fragment's ThreadPoolExecutor.
    public void setTaskExecutor(ThreadPoolExecutor taskExecutor) {
        mTaskExecutor = taskExecutor;
    }

    /*
     * Update all the UI views.
     */
    private void updateUI() {
        // updateUI runs on every reload, but getAndSet makes the thumbnail fetch start at most
        // once per created view.
        if (!mThumbTaskCalled.getAndSet(true)) {
            new GetThumbTask(mImageView, mThumbUrl).execute(true);
        }
        // The Date is an absolute instant, so the displayed zone comes from sFormatter, not from
        // this Calendar.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(mStartTime);
        mStartView.setText(sFormatter.format(calendar.getTime()));
        if (mEndTime <= 0) {
            mDurationView.setText(R.string.processing);
        } else {
            String length = getString(R.string.clip_length, mDuration);
            mDurationView.setText(length);
        }
        // Each unit is used only from 1 of that unit upward. For example, 999 is shown as bytes,
        // 1,500 as "1.5" KB and 3,200,000,000 as "3.200" GB. Zero or a negative size shows the
        // processing text.
        if (mSize >= GB) {
            String size = String.format("%.3f", mSize / GB);
            mSizeView.setText(getString(R.string.size_gb, size));
        } else if (mSize >= MB) {
            String size = String.format("%.2f", mSize / MB);
            mSizeView.setText(getString(R.string.size_mb, size));
        } else if (mSize >= KB) {
            String size = String.format("%.1f", mSize / KB);
            mSizeView.setText(getString(R.string.size_kb, size));
        } else if (mSize > 0) {
            mSizeView.setText(getString(R.string.size_b, mSize));
        } else {
            mSizeView.setText(R.string.processing);
        }
        // Event types beginning with "motion" or "pir" both show the motion label; any other type
        // shows the unknown label.
        if (mType.startsWith("motion") || mType.startsWith("pir")) {
            mTypeView.setText(R.string.motion);
        } else {
            mTypeView.setText(R.string.unknown_type);
        }
    }

    // Runs on the executor handed to newInstance, or the app's after a recreation. A null result, from an empty url or a failed
    // fetch, clears the ImageView.
    private class GetThumbTask extends AsyncTask<Void, Void, Drawable> {
        /*
         * Members
         */

        final String mThumbUrl;
        final ImageView mImageView;

        /*
         * Constructor(just save the ImageView and url)
         */
        GetThumbTask(ImageView imageView, String thumbUrl) {
            super(ClipDetailFragment.this.mTaskExecutor);
            mImageView = imageView;
            mThumbUrl = thumbUrl;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            /*
             * Make sure we actually have an url.
             */
            if (TextUtils.isEmpty(mThumbUrl)) {
                return null;
            }
            /*
             * First check to see if its already in the cache.
             */
            CacheableBitmapDrawable cacheable = App.sBitmapLruCache.get(mThumbUrl);
            if (cacheable != null) {
                Bitmap bitmap = cacheable.getBitmap();
                Resources resources = App.getInstance().getResources();
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                // The corner radius is 1/16 of the longer side, so a 320x240 bitmap gets a 20 px
                // radius.
                drawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 16.0f);
                return drawable;
            }

            /* Try to get the bitmap. */
            String thumb = mThumbUrl;
            // A value with no scheme is treated as a path on the media host. A full url is used as
            // is.
            if (!thumb.contains("://")) {
                thumb = "https://media.example/" + thumb;
            }
            // mIsDoorbell is read from the Fragment; it was set by the Camera loader before
            // updateUI could start this task.
            Bitmap bitmap = CameraRequest.getThumbnail(thumb, mIsDoorbell);
            if (bitmap != null) {
                if (mIsDoorbell) {
                    /*
                     * Zoom and crop doorbell thumbnails.
                     */
                    bitmap = ImageUtils.zoomAndCrop(bitmap);
                }
                // The cache key is the unprefixed mThumbUrl, matching the lookup above. The stored
                // bitmap is already cropped, so cache hits are not cropped again.
                App.sBitmapLruCache.put(mThumbUrl, bitmap);
                Resources resources = App.getInstance().getResources();
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                drawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 16.0f);
                return drawable;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            mImageView.setImageDrawable(drawable);
        }
    }
}
