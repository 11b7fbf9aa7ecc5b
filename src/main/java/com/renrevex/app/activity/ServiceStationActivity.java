/*
 * Shows service stations for a city on a map, along with the details of one selected station. On
 * create it locates the user and turns the resulting city into a station request, using 北京 when
 * locating fails. initUI then replaces the markers with one per station and selects the station
 * nearest the user. Marker taps and the city picker feed back into refreshInfoWindow and
 * loadStations. The shared fields stations and markers stay in step by index, because each marker
 * carries the position of its station. Map lifecycle calls are forwarded to the MapView.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.renrevex.app.R;
import com.renrevex.app.biz.LocationBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;

import java.util.ArrayList;
import java.util.List;

import li.xiangyang.android.midialog.ProgressDialog;
import li.xiangyang.android.midialog.Select2Dialog;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceStationActivity extends BaseActivity {


	private Logger log = Logger.getLogger(ServiceStationActivity.class);

	@BindView(R.id.mapView)
	MapView mapView;
	AMap map;
	@BindView(R.id.txtName)
	TextView txtName;
	@BindView(R.id.txtAddress)
	TextView txtAddress;
	@BindView(R.id.txtTel)
	TextView txtTel;
	@BindView(R.id.txtCurrentCity)
	TextView txtCurrentCity;

	/**
	 * The plain icon marks unselected stations and the On icon marks the selected one. Both are
	 * loaded in onCreate before locating starts, so they exist by the time initUI adds markers.
	 */
	private BitmapDescriptor iconLocation;
	private BitmapDescriptor iconLocationOn;

	/**
	 * Stays null when locating fails; in that case the nearest-station choice and the distance
	 * label are skipped.
	 */
	private LocationBiz.Location currentLocation;
	/**
	 * Holds the markers currently on the map, in the same order as stations, so they can be
	 * removed before another city's stations are drawn.
	 */
	private List<Marker> markers = new ArrayList<>();
	private JSONArray stations;
	private Marker selectedMarker;
	private JSONObject selectedStation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_station);
		ButterKnife.bind(this);
		// The MapView needs onCreate with the saved state before getMap and the other lifecycle
		// calls.
		mapView.onCreate(savedInstanceState);

		map = mapView.getMap();
		map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				if (selectedMarker != null) {
					selectedMarker.setIcon(iconLocation);
				}
				marker.setIcon(iconLocationOn);
				// The index that initUI stored with setObject links the tapped marker back to its
				// station's JSON.
				int stationIndex = (int) marker.getObject();
				JSONObject item = stations.optJSONObject(stationIndex);
				refreshInfoWindow(item);
				selectedMarker = marker;
				// Returning false keeps the map's default marker-click behaviour in addition to
				// this handling.
				return false;
			}
		});
		map.setMyLocationEnabled(true);

		iconLocation = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);
		iconLocationOn = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_on);

		// Cancelling the locating dialog closes the activity, since no city is known yet.
		final ProgressDialog progressDialog = new ProgressDialog(this, getString(R.string.locating), new ProgressDialog.IListener() {
			@Override
			public void onCancel() {
				finish();
			}
		});
		progressDialog.setCancelable(true);
		progressDialog.show();

		LocationBiz.getCurrentLocation(this, new LocationBiz.ILocation() {
			@Override
			public void success(LocationBiz.Location location) {
				currentLocation = location;
				progressDialog.dismiss();
				String city = location.getCity();
				// Every 市 is removed from names longer than two characters. For example, a
				// three-character name ending in 市 becomes two characters, while names of two
				// characters or fewer are kept whole.
				if (city != null && city.length() > 2) {
					city = city.replace("市", "");
				}
				selectCity(city);
			}

			@Override
			public void fail() {
				progressDialog.dismiss();
				toast(getString(R.string.fail_to_location));
				// Without a location, the stations for 北京 are loaded, and no distances are shown.
				selectCity("北京");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@OnClick(R.id.llTel)
	void clickTel() {
		if (selectedStation != null) {
			// ACTION_DIAL only opens the dialer with the number filled in, and the user still
			// places the call. Nothing happens until a station has been selected.
			Uri uri = Uri.parse("tel:" + selectedStation.optString("tel"));
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		}
	}

	private JSONArray provinces;

	@OnClick(R.id.txtCurrentCity)
	void clickCurrentCity() {
		// The province list is fetched once and cached in provinces. After a failed request it
		// stays null, so the next tap tries again.
		if (provinces == null) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.show();
			HttpClient.getJson(this, "bike/service/station/cities.api", new JsonHttpResponse() {
				@Override
				public void onFailure(Throwable e, String msg) {
					dialog.dismiss();
					toast(msg == null ? getString(R.string.fail) : msg);
				}

				@Override
				public void onSuccess(JSONObject json) {
					super.onSuccess(json);

					dialog.dismiss();
					provinces = json.optJSONArray("data");
					cityFilter();
				}
			});
		} else {
			cityFilter();
		}
	}

	private void selectCity(String city) {
		loadStations(city);
	}

	/**
	 * Builds a two-level picker: the first list holds province names and the second holds the
	 * chosen province's cities, starting with province 0. It needs provinces to be loaded and not
	 * empty.
	 */
	private void cityFilter() {
		List<String> provinceList = new ArrayList<>();
		for (int i = 0; i < provinces.length(); i++) {
			String pName = provinces.optJSONObject(i).optString("province_name");
			provinceList.add(pName);
		}

		List<String> cities = getCitiesFromProvinces(0);

		final Select2Dialog select2Dialog = new Select2Dialog(this, null, getString(R.string.select_city), "", "");
		select2Dialog.setListener(new Select2Dialog.IListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onChange(int i, int j) {
				// When the first argument is 1, the second argument is used as the new province
				// index, and the city list is rebuilt with its first entry selected.
				if (i == 1) {
					select2Dialog.setItems2(getCitiesFromProvinces(j), 0);
				}
			}

			@Override
			public void onDone(int i, int j) {
				// i picks the province and j picks the city within it, and that city's stations
				// are then loaded.
				selectCity(getCitiesFromProvinces(i).get(j));
			}
		});
		select2Dialog.setItems(provinceList, 0);
		select2Dialog.setItems2(cities, 0);
		select2Dialog.show();
	}

	private List<String> getCitiesFromProvinces(int index) {
		List<String> list = new ArrayList<>();
		JSONArray cities = provinces.optJSONObject(index).optJSONArray("city_names");
		for (int i = 0; i < cities.length(); i++) {
			String c = cities.optString(i);
			list.add(c);
		}
		return list;
	}

	private void loadStations(final String city) {
		final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.progressing));
		dialog.show();
		// A null city is sent as an empty parameter value.
		HttpClient.getJson(this, "bike/service/station.api?city=" + (city == null ? "" : city), new JsonHttpResponse() {
			@Override
			public void onSuccess(JSONObject json) {
				super.onSuccess(json);
				dialog.dismiss();
				// The city name is set before initUI because initUI appends the station count to
				// this text, giving for example "<city> (12)" for twelve stations.
				txtCurrentCity.setText(city);
				initUI(json.optJSONArray("data"));
			}

			@Override
			public void onFailure(Throwable e, String msg) {
				dialog.dismiss();
				toast(msg == null ? getString(R.string.fail) : msg);
				// A failed station request closes the activity.
				finish();
			}
		});

	}

	private void initUI(JSONArray array) {
		// Old markers are removed from the map first, so markers never accumulate across city
		// changes.
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
		stations = array;
		// With no stations, nothing is drawn, and the camera and info panel keep their previous
		// content.
		if (stations == null || stations.length() == 0) {
			log.warn("找不到服务点");
			return;
		}
		txtCurrentCity.setText(txtCurrentCity.getText() + " (" + stations.length() + ")");
		LatLng currentLatLng = null;
		if (currentLocation != null) {
			currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		}
		JSONObject mininumStation = null;
		// Each station's straight-line distance from the user, in metres, is compared with the
		// smallest so far. For example, stations at 1200 m, 300 m and 800 m select the second one.
		float mininumDistance = Float.MAX_VALUE;

		Marker mininumMarker = null;
		Marker firstMarker = null;
		for (int i = 0; i < stations.length(); i++) {
			JSONObject item = stations.optJSONObject(i);
			LatLng latLng = new LatLng(item.optDouble("latitude"), item.optDouble("longitude"));
			Marker marker = map.addMarker(new MarkerOptions().icon(iconLocation).position(latLng));
			markers.add(marker);
			marker.setObject(i);

			if (firstMarker == null) {
				firstMarker = marker;
			}

			if (currentLatLng != null) {
				float d = AMapUtils.calculateLineDistance(currentLatLng, latLng);
				if (d < mininumDistance) {
					mininumMarker = marker;
					mininumStation = item;
					mininumDistance = d;
				}
			}
		}
		// When the user's location is unknown, the first station is centred and selected instead.
		if (mininumStation == null) {
			mininumStation = stations.optJSONObject(0);
		}

		CameraUpdate u = CameraUpdateFactory.changeLatLng(new LatLng(mininumStation.optDouble("latitude"), mininumStation.optDouble("longitude")));
		map.moveCamera(u);
		// The camera is centred first and then zoomed to level 18, as two separate moves.
		u = CameraUpdateFactory.zoomTo(18);
		map.moveCamera(u);

		if (mininumMarker == null) {
			mininumMarker = firstMarker;
		}

		// The chosen marker becomes selectedMarker, so the next marker tap switches it back to the
		// plain icon.
		mininumMarker.setIcon(iconLocationOn);
		selectedMarker = mininumMarker;

		refreshInfoWindow(mininumStation);
	}

	private void refreshInfoWindow(JSONObject station) {
		selectedStation = station;

		// -1 marks an unknown distance. Only positive distances are appended to the name, so a
		// distance of exactly 0 is also left out.
		float distance = -1;
		if (currentLocation != null) {
			LatLng latLng = new LatLng(station.optDouble("latitude"), station.optDouble("longitude"));
			distance = AMapUtils.calculateLineDistance(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), latLng);
		}

		txtName.setText(station.optString("name") + (distance > 0 ? formatDistance(distance) : ""));
		txtAddress.setText(station.optString("address"));
		txtTel.setText(station.optString("tel"));
	}

	/**
	 * Distances under 1000 are shown in whole metres and larger ones in kilometres with one
	 * decimal: 850.4 gives " | 850 m" and 1234 gives " | 1.2 km".
	 */
	private String formatDistance(float distance) {
		if (distance < 1000) {
			return String.format(" | %.0f m", distance);
		} else {
			return String.format(" | %.1f km", distance / 1000.f);
		}
	}
}
