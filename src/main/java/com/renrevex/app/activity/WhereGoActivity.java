/*
 * Runs the trip setup through three activity results. REQUEST_START replaces the start with a
 * point picked in NavDestinationActivity. REQUEST_DESTINATION sends the searched points to the
 * NavigationActivity preview, and REQUEST_ROUTE opens NaviActivity with the points the preview
 * returns. The start defaults to the device location found in onCreate, which is also written to
 * the myposition preferences. The history list is reloaded from DbNavi on creation and whenever
 * IS_HISTORY_REFRESH fires.
 */
package com.renrevex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renrevex.app.R;
import com.renrevex.app.biz.LocationBiz;
import com.renrevex.app.module.db.DbNavi;
import com.renrevex.app.rxjava.Events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Where to go: the start point (my location unless another is picked), a destination search and
 * the history of destinations, newest first. A destination opens the route preview, and starting
 * from the preview opens the guidance.
 */
public class WhereGoActivity extends BaseActivity {
    private static final int REQUEST_START = 1;
    private static final int REQUEST_DESTINATION = 2;
    private static final int REQUEST_ROUTE = 3;

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.txt_mine)
    TextView txtMine;
    @BindView(R.id.list_history)
    ListView listHistory;
    @BindView(R.id.ll_list)
    LinearLayout ll_list;

    /**
     * City of the located position, passed to the destination search; null until the location
     * arrives.
     */
    private String cityCode;
    /**
     * Start used for history routes and for searches; both coordinates stay 0.0 until the location
     * callback or a picked start sets them.
     */
    private double startLat;
    private double startLng;
    /**
     * Newest first after refreshHistory, so list position i maps straight to history.get(i).
     */
    private List<DbNavi> history = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_where_go);
        ButterKnife.bind(this);
        tvTitle.setText(R.string.where_go);
        LocationBiz.getCurrentLocation(this, new LocationBiz.ILocation() {
            @Override
            public void success(LocationBiz.Location location) {
                cityCode = location.getCityCode();
                startLat = location.getLatitude();
                startLng = location.getLongitude();
                // Stored as strings, since SharedPreferences has no double type.
                getSharedPreferences("myposition", MODE_PRIVATE).edit()
                        .putString("mylat", String.valueOf(startLat))
                        .putString("mylng", String.valueOf(startLng))
                        .apply();
            }

            @Override
            public void fail() {
                toast(getString(R.string.location_fail));
            }
        });
        listHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes history directly because the adapter rows were built from
                // it in the same order.
                DbNavi navi = history.get(position);
                showRoute(startLat, startLng, navi.getEndLat(), navi.getEndLng());
            }
        });
        addSubscription(Events.IS_HISTORY_REFRESH.observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> refreshHistory()));
        refreshHistory();
    }

    private void refreshHistory() {
        history = DataSupport.findAll(DbNavi.class);
        // Reversed in place, so the last record findAll returns is shown at the top.
        Collections.reverse(history);
        List<Map<String, String>> rows = new ArrayList<>();
        for (DbNavi navi : history) {
            Map<String, String> row = new HashMap<>();
            row.put("name", navi.getName());
            row.put("snippet", navi.getSnippet());
            rows.add(row);
        }
        listHistory.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "snippet"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // The whole history section is hidden when there are no records, rather than showing an
        // empty list.
        ll_list.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void onClick(View v) {
        // Both rows open NavDestinationActivity with the city code. The extras then choose between
        // picking a start (needBack, getGPS) and searching a destination from the current start.
        Intent intent = new Intent(this, NavDestinationActivity.class);
        intent.putExtra("citycode", cityCode);
        switch (v.getId()) {
            case R.id.txt_mine:
                intent.putExtra("needBack", true);
                intent.putExtra("getGPS", true);
                startActivityForResult(intent, REQUEST_START);
                break;
            case R.id.txtSearch:
                intent.putExtra("startlat", startLat);
                intent.putExtra("startlng", startLng);
                startActivityForResult(intent, REQUEST_DESTINATION);
                break;
        }
    }

    private void showRoute(double fromLat, double fromLng, double toLat, double toLng) {
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.putExtra("startlat", fromLat);
        intent.putExtra("startlng", fromLng);
        intent.putExtra("endlat", toLat);
        intent.putExtra("endlng", toLng);
        startActivityForResult(intent, REQUEST_ROUTE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or data-less result is ignored for all three requests, so the start and the
        // flow stay as they were.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        switch (requestCode) {
            case REQUEST_START:
                txtMine.setText(data.getStringExtra("adress"));
                // Missing coordinates read as 0. The result keys here are startLat and startLng,
                // while the other two requests read temp_-prefixed keys.
                startLat = data.getDoubleExtra("startLat", 0);
                startLng = data.getDoubleExtra("startLng", 0);
                break;
            case REQUEST_DESTINATION:
                showRoute(data.getDoubleExtra("temp_startlat", 0), data.getDoubleExtra("temp_startlng", 0),
                        data.getDoubleExtra("temp_endlat", 0), data.getDoubleExtra("temp_endlng", 0));
                break;
            case REQUEST_ROUTE:
                // Guidance opens with startActivity, not for a result, so this screen takes no
                // further part once it starts.
                Intent intent = new Intent(this, NaviActivity.class);
                intent.putExtra("startlat", data.getDoubleExtra("temp_startlat", 0));
                intent.putExtra("startlng", data.getDoubleExtra("temp_startlng", 0));
                intent.putExtra("endlat", data.getDoubleExtra("temp_endlat", 0));
                intent.putExtra("endlng", data.getDoubleExtra("temp_endlng", 0));
                startActivity(intent);
                break;
        }
    }
}
