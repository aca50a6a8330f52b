/*
 * Shows the dealer's company name, contact, phone, e-mail and logo. onViewCreated binds the views
 * and starts loader 0, which queries the BrandingTable content URI. onLoadFinished fills the four
 * text fields from the first row and, on every load, reads the cached logo on a single-thread
 * executor that onDestroy shuts down.
 */
package com.telvilix.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.util.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class DealerInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "DealerInfoFragment";
	
	private TextView mCompany,
		mContact,
		mPhone,
		mEmail;
	private ImageView mLogo;

	/**
	 * Owned by the fragment and shut down in onDestroy; it runs UpdateBrandingImage tasks one
	 * after another.
	 */
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), BrandingTable.CONTENT_URI, null, null, null, null);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dealer_info, container, false);
    }

    @Override
    public void onDestroy() {
    	mTaskExecutor.shutdown();
    	super.onDestroy();
    }
    
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Started before the null check, so the logo is refreshed even when the cursor is null.
		new UpdateBrandingImage().execute(Boolean.TRUE);
		
		if (data == null) {
            return;
        }
		
		// Only the first row is read; an empty cursor leaves the fields unchanged, and
		// getColumnIndexOrThrow throws IllegalArgumentException if a named column is missing.
		if (data.moveToFirst()) {
			mCompany.setText(data.getString(data.getColumnIndexOrThrow("long_name")));
            mContact.setText(data.getString(data.getColumnIndexOrThrow("contact_name")));
            mPhone.setText(data.getString(data.getColumnIndexOrThrow("phone")));
            mEmail.setText(data.getString(data.getColumnIndexOrThrow("contact_email")));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLogo = view.findViewById(R.id.logo);
        mCompany = view.findViewById(R.id.company);
        mContact = view.findViewById(R.id.contact);
        mPhone = view.findViewById(R.id.phone);
        mEmail = view.findViewById(R.id.email);

        // With id 0 an existing loader is reused after a configuration change, and its last cursor
        // is delivered again to onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
	
	/**
	 * Reads the "dealer_logo" entry from the app-wide bitmap LRU cache off the main thread.
	 */
	private final class UpdateBrandingImage extends AsyncTask<Void, Void, CacheableBitmapDrawable> {

		UpdateBrandingImage() {
			super(mTaskExecutor);
		}

		@Override
		protected CacheableBitmapDrawable doInBackground(Void... params) {
			return App.sBitmapLruCache.get("dealer_logo");
		}
		
		@Override
		protected void onCanceled(CacheableBitmapDrawable result) {
			// Skips drawing when the fragment is detached or its activity is finishing by the time
			// the result arrives.
			if ((getActivity() == null) || (getActivity().isFinishing())) {
				return;
			}
			
			// Clears the old drawable first, then shows the bundled horizontal logo when the cache
			// has no entry.
			mLogo.setImageDrawable(null);

			if (result == null) {
				mLogo.setImageResource(R.drawable.logo_horizontal);
			} else {
				mLogo.setImageDrawable(result);
			}
		}
		
		@Override
		protected void onPostExecute(CacheableBitmapDrawable result) {
			// Completion and cancellation share one display path.
			onCanceled(result);
		}
	}
}
