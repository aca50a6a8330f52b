/*
 * Shows the panel's stored position as a draggable marker on a map inside a dialog. When the user
 * moves the marker and taps Next, it saves the new coordinates and pushes them to the device. The
 * constructor loads the panel's name and latitude and longitude from the content provider.
 * showStep builds the dialog, its show listener finds the map fragment and requests the map, and
 * onMapReady places the marker. onMarkerDragEnd records the dropped position, the Next handler
 * passes it to updateLocation, and the map fragment is removed from the activity whenever the step
 * closes.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.wizards.WizardStep;

import java.util.concurrent.TimeUnit;

public class ConfirmLocationStep extends WizardStep implements OnMapReadyCallback,
		GoogleMap.OnMarkerDragListener {

	private final String mDeviceId;
	private final String mName;
	private final LatLng mLatLng;
	/**
	 * Taken from the context, so the context passed in must be an AppCompatActivity or the
	 * constructor's cast fails.
	 */
	private final FragmentManager mFragMan;

	private AlertDialog mAlert;
	private SupportMapFragment mMapFragment;
	/**
	 * Null until a marker drag ends; while it is null, Next skips the save.
	 */
	private LatLng mNewLocation;

	public ConfirmLocationStep(final Context context, final String deviceId) {
		super(context);

		mDeviceId = deviceId;

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
		                               new String[]{"name"}, null, null, null);

		String name = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(
						cursor.getColumnIndexOrThrow("name"));
			}

			cursor.close();
		}

		if (TextUtils.isEmpty(name)) {
			// Falls back to a generic panel label when the device row is missing or its name is
			// empty.
			mName = mContext.getString(R.string.your_panel);
		} else {
			mName = name;
		}

		cursor = resolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
		                        new String[]{"latitude",
				                        "longitude"}, null, null, null);

		// Coordinates stay at 0, 0 if the cursor or the panel row is missing.
		double latValue = 0;
		double longValue = 0;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				latValue = cursor.getDouble(
						cursor.getColumnIndexOrThrow("latitude"));
				longValue = cursor.getDouble(
						cursor.getColumnIndexOrThrow("longitude"));
			}

			cursor.close();
		}

		mLatLng = new LatLng(latValue, longValue);

		mFragMan = ((AppCompatActivity) mContext).getSupportFragmentManager();
	}

	@Override
	public final void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}

		removeFragment();
	}

	private void removeFragment() {
		if (mMapFragment == null) {
			return;
		}

		// The null check and the reset make repeated calls, from destroyStep and from the buttons,
		// do nothing after the first.
		mFragMan.beginTransaction().remove(mMapFragment).commit();

		mMapFragment = null;
	}

	@Override
	public final void onMapReady(final GoogleMap googleMap) {
		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(true);
		uiSettings.setTiltGesturesEnabled(false);

		googleMap.addMarker(
				new MarkerOptions().position(mLatLng).title(mName).draggable(true));

		googleMap.setOnMarkerDragListener(this);
		// Zoom level 20 centres closely on the stored position, whose marker carries the panel
		// name as its title.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 20f));
	}

	@Override
	public final void onMarkerDragStart(final Marker marker) {
	}

	@Override
	public final void onMarkerDrag(final Marker marker) {
	}

	@Override
	public final void onMarkerDragEnd(final Marker marker) {
		mNewLocation = marker.getPosition();

		SphericalUtil.computeDistanceBetween(mLatLng, mNewLocation);
	}

	@Override
	public final void showStep() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_location, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_confirm_panel_location_title);
		builder.setView(view);

		builder.setNeutralButton(android.R.string.cancel,
		                         (dialog, which) -> {
			                         mAlert = null;
			                         if (mListener != null) {
				                         mListener.cancelWizard();
			                         }

			                         removeFragment();
		                         });
		builder.setPositiveButton(R.string.next_step,
		                          (dialog, which) -> {
			                          if (mListener != null) {
				                          // The save and the step change happen only when a
				                          // listener is attached.
				                          if (mNewLocation != null) {
					                          updateLocation();
				                          }

				                          mListener.showNextWizardStep();
			                          }

			                          mAlert = null;

			                          removeFragment();
		                          });

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> {
			// Looked up only after the dialog is shown; getMapAsync later calls onMapReady on this
			// step.
			mMapFragment = (SupportMapFragment) mFragMan.findFragmentById(R.id.map);
			mMapFragment.getMapAsync(this);

			Branding.getInstance().applyBranding(mAlert);
		});

		mAlert.show();
	}

	private void updateLocation() {
		// Rounds down to six decimal places: 51.12345678 becomes 51.123456, and -0.1234567 becomes
		// -0.123457 because floor moves toward negative infinity.
		double lat = Math.floor(mNewLocation.latitude * 1E6) / 1E6;
		double lon = Math.floor(mNewLocation.longitude * 1E6) / 1E6;
		ContentValues mapping = new ContentValues();
		mapping.put("latitude", lat);
		mapping.put("longitude", lon);

		ContentResolver resolver = mContext.getContentResolver();
		resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
		                mapping, null, null
		               );

		// The device is only told when its best communication path is connected; 10 seconds after
		// the update request, the shared web socket asks for the panel's location.
		if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
			CommPathChooser.getBestPath(mDeviceId)
			               .requestLocationUpdate(mDeviceId, lat, lon);

			App.sScheduledExecutor.schedule(
					() -> SharedWebSocket.getInstance().requestLocation(mDeviceId),
					10000L, TimeUnit.MILLISECONDS);
		}
	}
}
