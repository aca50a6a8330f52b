/*
 * Screen shown for devices with no dedicated panel. It sets the action bar title, fills the
 * instruction text with the app name and lists the branding row's name, contact, phone and support
 * URL. The dealer logo is loaded from the shared bitmap cache on a single-thread executor owned by
 * the fragment, which onDestroy shuts down. When the cache has no logo, a bundled one is shown
 * instead.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.util.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class UnsupportedPanelFragment extends PanelFragment {

    /**
     * One executor per fragment instance, used only by UpdateBrandingImage and shut down in
     * onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    private ImageView mBrandingLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unsupported_panel, container, false);
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.unsupported_device_title);
        ((TextView)view.findViewById(R.id.unsupported)).setText(
                getString(R.string.unsupported_device_instructions, getString(R.string.app_name)));
        getActivity().invalidateOptionsMenu();

        mBrandingLogo = view.findViewById(R.id.dealer_logo);
        TextView brandingText = view.findViewById(R.id.dealer_contact);

        new UpdateBrandingImage().execute(true);

        // Only the first branding row is read. long_name uses setText and so replaces the layout's
        // text, while the later fields append. If long_name is empty, the contact appends to
        // whatever text the layout already held.
        Cursor branding = getActivity().getContentResolver().query(BrandingTable.CONTENT_URI,
                null, null, null, null);
        if (branding != null) {
            if (branding.moveToFirst()) {
                String temp = branding.getString(
                        branding.getColumnIndexOrThrow("long_name"));
                if (!TextUtils.isEmpty(temp)) {
                    brandingText.setText(temp + "\n\n");
                }
                temp = branding.getString(
                        branding.getColumnIndexOrThrow("contact_name"));
                if (!TextUtils.isEmpty(temp)) {
                    brandingText.append(temp + "\n\n");
                }
                temp = branding.getString(
                        branding.getColumnIndexOrThrow("phone"));
                if (!TextUtils.isEmpty(temp)) {
                    brandingText.append(temp + "\n\n");
                }
                temp = branding.getString(
                        branding.getColumnIndexOrThrow("support_url"));
                if (!TextUtils.isEmpty(temp)) {
                    brandingText.append(temp);
                }
            }
            // Closed whether or not a row was found.
            branding.close();
        }
    }

    private final class UpdateBrandingImage extends
            AsyncTask<Void, Void, CacheableBitmapDrawable> {

        UpdateBrandingImage() {
            super(mTaskExecutor);
        }

        @Override
        protected CacheableBitmapDrawable doInBackground(Void... params) {
            // Returns null on a cache miss, which leads to the bundled logo being shown.
            return App.sBitmapLruCache.get("dealer_logo");
        }

        @Override
        protected void onCanceled(CacheableBitmapDrawable result) {
            // Skips the UI update when the fragment is detached or its activity is finishing.
            // Otherwise it clears the logo first and then shows either the cached image or the
            // bundled fallback.
            if (getActivity() != null && !getActivity().isFinishing()) {
                mBrandingLogo.setImageDrawable(null);
                if (result == null) {
                    mBrandingLogo.setImageResource(R.drawable.logo_horizontal);
                }
                else {
                    mBrandingLogo.setImageDrawable(result);
                }
            }
        }

        @Override
        protected void onPostExecute(CacheableBitmapDrawable result) {
            // Completion and cancellation share the same display logic.
            onCanceled(result);
        }
    }
}
