/*
 * Destination picker that runs keyword POI searches through the AMap PoiSearch API as the user
 * types and hands the chosen place back to the caller with setResult. Intent extras choose the
 * mode: with needBack the chosen point goes back under adress/startLat/startLng, otherwise it is
 * saved to DbNavi history and returned as temp_ start and end coordinates. The query field links
 * the search call to its async callback, and clearing the text sets it to null so late results are
 * dropped. The header row returns the saved current location in place of a searched POI.
 */
package com.renrevex.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.renrevex.app.R;
import com.renrevex.app.module.db.DbNavi;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import li.xiangyang.android.adapter.CommonListAdapter;

import org.apache.log4j.Logger;
import org.litepal.crud.DataSupport;

public class NavDestinationActivity extends BaseActivity implements CommonListAdapter.ViewFormater<Object>,PoiSearch.OnPoiSearchListener {
        private Logger log=Logger.getLogger(NavDestinationActivity.class);
        @BindView(R.id.ed_input) EditText edInput;
        @BindView(R.id.img_clear) ImageView imgClear;
        @BindView(R.id.listView) ListView listView;
        @BindView(R.id.head) RelativeLayout rl_head;
        /**
         * Start coordinates come from the intent; endLat and endLng are set only when a result row
         * is clicked.
         */
        private double startLat;
        private double startLng;
        private double endLat;
        private double endLng;
        private String cityCode;
        private PoiSearch poiSearch;
        /**
         * Holds the most recent search; null while the text is empty or just filled from a chosen
         * name, so any result still in flight is ignored.
         */
        private PoiSearch.Query query;
        private boolean getGPS;//判断是从哪点进入目的地搜索
        private boolean needBack;//判断是否需要返回
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_nav_destination);
            ButterKnife.bind(this);
            getData();
            // Opens the soft keyboard for the input once, 500 ms after creation, so the layout can
            // settle first; the task then cancels its own timer.
            Timer timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //弹出键盘
                    InputMethodManager imm=(InputMethodManager)edInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edInput,0);
                    timer.cancel();
                }
            },500);
            //设置搜索键的功能
            edInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter repeats the search for the current text unless the field's tag holds
                    // "no", which skips one search and clears the tag.
                    if (keyCode==KeyEvent.KEYCODE_ENTER){
                        if (edInput.getText().toString().isEmpty()) return false;
                        if ("no".equals(edInput.getTag(R.id.ed_input))){//如果是选中了某一项名称则跳过搜索
                            edInput.setTag(R.id.ed_input,null);
                        }else {
                            doQuery(edInput.getText().toString());
                        }
                    }
                    // Always false, so the key event is never consumed and the field still gets
                    // its default handling.
                    return false;
                }
            });

        }

    private void doQuery(String keyword) {
        query = new PoiSearch.Query(keyword, "", cityCode); //第一个参数表示搜索的关键字,第二参数为空表示搜索所有类型,第三个参数表示要搜索的城市名
        // Every call builds a new PoiSearch, so each text change starts its own async search. Only
        // the result of the latest query replaces the list shown.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    private void getData() {
        Intent intent=getIntent();
        // Missing extras default to false, null and 0; the header row for the current location is
        // shown only when both getGPS and needBack are set.
        needBack=intent.getBooleanExtra("needBack",false);
        getGPS=intent.getBooleanExtra("getGPS",false);
        cityCode=intent.getStringExtra("citycode");
        startLat=intent.getDoubleExtra("startlat", 0);
        startLng=intent.getDoubleExtra("startlng",0);
        if (getGPS && needBack) rl_head.setVisibility(View.VISIBLE);
    }
    @OnTextChanged(R.id.ed_input)
    void inputChangeSearch(){
        // Empty text hides the clear icon and the list and resets query instead of searching for
        // an empty keyword.
        if (edInput.getText().toString().isEmpty()){
            imgClear.setVisibility(View.GONE);
            listView.setVisibility(View.INVISIBLE);
            query = null;
            return;
        }
        // The same "no" tag as in the Enter handler, seen on the text change, skips one search and
        // hides the list.
        if ("no".equals(edInput.getTag(R.id.ed_input))){//如果是选中了某一项名称则跳过搜索
            edInput.setTag(R.id.ed_input,null);
            listView.setVisibility(View.INVISIBLE);
            query = null;
            return;
        }
        imgClear.setVisibility(View.VISIBLE);
        doQuery(edInput.getText().toString());
    }
    @Override
    public void formatItemView(CommonListAdapter<Object> adapter, Object o, View view, int position, boolean isSelected) {
        // The two text views are cached on the row's tag, so a reused row skips findViewById.
        NavDestinationActivity.ViewHolder viewHolder = (NavDestinationActivity.ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new NavDestinationActivity.ViewHolder((TextView) view.findViewById(R.id.txtName),(TextView) view.findViewById(R.id.txtAddress));
            view.setTag(viewHolder);
        }
        PoiItem poiItem=(PoiItem)o;
        viewHolder.txtName.setText(poiItem.getTitle());
        viewHolder.txtAddress.setText(poiItem.getSnippet());
    }
    class ViewHolder {
        TextView txtName;
        TextView txtAddress;
        public ViewHolder(TextView txtName,TextView txtAddress){
            this.txtName=txtName;
            this.txtAddress=txtAddress;
        }
    }
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // Drops the result of an older text, or one that arrives after the text was cleared.
        if (poiResult != null && !poiResult.getQuery().equals(query)) return;
        // On success each result replaces the adapter, and the click listener captures this
        // poiResult, so positions index the list being shown.
        if (rCode== AMapException.CODE_AMAP_SUCCESS) {
            listView.setVisibility(View.VISIBLE);
            final CommonListAdapter<Object> mAdapter = new CommonListAdapter<Object>(this, poiResult.getPois(), null, R.layout.item_nav_destination_item, 0, this);
            listView.setAdapter(mAdapter);
            //listView项目事件
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Without a network the click only shows a toast and the screen stays open.
                    if (!SystemUtils.networkStatusOK()) {
                        toast("网络异常");
                        return;
                    }
                    final ArrayList<PoiItem> pois = poiResult.getPois();
                    LatLonPoint latLonPoint = pois.get(i).getLatLonPoint();
                    String name=pois.get(i).getTitle();
                    // An empty snippet is stored as a single space.
                    String address= pois.get(i).getSnippet().isEmpty()? " " : pois.get(i).getSnippet();
                    endLat=latLonPoint.getLatitude();
                    endLng=latLonPoint.getLongitude();
                    log.info("经纬度："+pois.get(i).getLatLonPoint());
                    // In needBack mode the chosen destination goes back under the
                    // startLat/startLng keys with its title as adress, and nothing is written to
                    // history.
                    if (needBack){//需要返回
                        Intent intent=new Intent();
                        intent.putExtra("adress",pois.get(i).getTitle());
                        intent.putExtra("startLat",endLat);
                        intent.putExtra("startLng",endLng);
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }else {
                        if (!name.isEmpty()) {
                            // Deleting every row with the same name before inserting keeps one
                            // history row per name, the one just saved.
                            if (DbNavi.isRepeat(name)){//按从新的排序显示
                                log.info("数据库已保存,排序处理");
                                DataSupport.deleteAll(DbNavi.class,"name=?",name);
                            }
                            insertDb(i,pois,address);
                        }
                        // The caller gets the start point it passed in plus the chosen point as
                        // the end.
                        Intent intent = new Intent();
                        intent.putExtra("temp_startlat", startLat);
                        intent.putExtra("temp_startlng", startLng);
                        intent.putExtra("temp_endlat", endLat);
                        intent.putExtra("temp_endlng", endLng);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }

                private void insertDb(int i,ArrayList<PoiItem> pois,String address) {
                    //插入数据库
                    DbNavi navi=new DbNavi();
                    // The row id is the item's position in this result list.
                    navi.setId(i);
                    navi.setName(pois.get(i).getTitle());
                    navi.setSnippet(address);
                    navi.setStartLat(startLat);
                    navi.setStartLng(startLng);
                    navi.setEndLat(endLat);
                    navi.setEndLng(endLng);
                    navi.save();
                    // Tells listeners on IS_HISTORY_REFRESH to reload search history.
                    Events.IS_HISTORY_REFRESH.onNext(true);//通知刷新主页搜索界面历史记录
                }
            });
        } else {
            // On failure the list keeps whatever it showed before.
            log.error("POI搜索失败,错误码:" + rCode);
            toast("搜索失败");
        }
    }
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }
    @OnClick({R.id.head,R.id.img_clear})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.head:
                // The current location is read as strings from the "myposition" preferences. It is
                // returned under the same keys as a picked POI, with the location label as the
                // address. Without a saved location the screen stays open and says so.
                SharedPreferences sp = getSharedPreferences("myposition", MODE_PRIVATE);
                if (!sp.contains("mylat")) {
                    toast(getString(R.string.location_fail));
                    break;
                }
                double lat = Double.valueOf(sp.getString("mylat", null)).doubleValue();
                double lng = Double.valueOf(sp.getString("mylng", null)).doubleValue();

                Intent intent=new Intent();
                intent.putExtra("adress",getString(R.string.location));
                intent.putExtra("startLat",lat);
                intent.putExtra("startLng",lng);
                setResult(Activity.RESULT_OK,intent);
                finish();
                break;
            case R.id.img_clear:
                // Setting empty text fires inputChangeSearch, which also hides the clear icon and
                // nulls query.
                edInput.setText("");
                listView.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
