/*
 * Keeps a local cache of OTA firmware files and their DbOta records. downloadOtaFromServer posts
 * the bike's current module versions and the cached list, and an empty answer clears the whole
 * cache. Each entry with a URL replaces cached records of the same type that differ in software,
 * eeprom or MD5, then is downloaded on a worker thread. Its record is saved only after the file's
 * MD5 matches. reportResult separately tells the server how an install went, keyed by the entry's
 * ticket.
 */
package com.renrevex.app.biz;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.zenvovia.ble.BleOtaOperator;
import com.zenvovia.ble.Utils;
import com.renrevex.app.APP;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.module.db.DbOta;
import com.renrevex.app.utils.FileUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaBiz {
    private static Logger log = Logger.getLogger(OtaBiz.class);
    private static final String OTA_CACHE_FILE_PREFIX = "otafile_";

    public static List<DbOta> getOtaList(){
        // Orders by the sort column, ascending by SQL default.
        return DbOta.order("sort").find(DbOta.class);
    }

    public static void deleteOta(DbOta ota){
       ota.delete();
    }

    public static void reportResult(final Context cxt,final String ticket,final boolean success){
        // The outcome is sent as the string "true" or "false".
        HttpClient.post(cxt, "bike/ota/report.api", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                log.info("发送OTA结果成功");
            }

            @Override
            public void onFailure(Throwable e, int statusCode, JSONObject response) {
                log.error("发送OTA结果失败了:"+ticket+":"+success);
            }
        },new Par("ticket",ticket),new Par("success",""+success));
    }

    /**
     * 下载OTA文件
     */
    public static void downloadOtaFromServer(final Context cxt, BleOtaOperator.OTAVersion currentVersion) {
        String currentCity= APP.getCurrentCity();

        //将硬件传到服务器，以便服务器判断.
        HttpClient.post(cxt, "bike/ota.api", new JsonHttpResponse() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    log.info("下载到OTA信息:"+result);
                    JSONArray array = result.getJSONArray("ota");
                    // An empty list means nothing to install, so both records and cached files are
                    // removed.
                    if (array.length() > 0) {
                        processDownload(cxt, array);
                    } else {
                        deleteAllOta();
                        log.info("服务器没有响应OTA信息");
                    }
                } catch (JSONException e) {
                    log.error("无法解析服务器响应的OTA信息", e);
                }
            }

            // An array-shaped response is ignored.
            @Override
            public void onSuccess(JSONArray result) {
            }

            @Override
            public void onFailure(Throwable e, int statusCode, JSONObject response) {
                log.error("下载OTA信息失败了:" + response, e);
            }
        }, new Par("city", currentCity)
                , new Par("watchHardware", currentVersion.getWatchHardware())
                , new Par("watchSoftware", currentVersion.getWatchSofeware())
                , new Par("watchEeprom", currentVersion.getWatchEeprom())
                , new Par("mcHardware", currentVersion.getMcHardware())
                , new Par("mcSoftware", currentVersion.getMcSoftware())
                , new Par("mcEeprom", currentVersion.getMcEeprom())
                , new Par("bmsHardware", currentVersion.getBmsHardware())
                , new Par("bmsSoftware", currentVersion.getBmsSofeware())
                , new Par("bmsEeprom", currentVersion.getBmsEeprom())
                , new Par("mcuHardware", currentVersion.getMcuHardware())
                , new Par("mcuSoftware", currentVersion.getMcuSoftware())
                , new Par("mcuEeprom", currentVersion.getMcuEeprom())
                ,new Par("bikeId",BikeBiz.getCurrentBikeId())
                ,new Par("otaCache", JSON.toJSONString(getOtaList()))
        );
    }

    /**
     * 清除所有缓存的ota信息.
     */
    public static void deleteAllOta(){
        log.info("清除本地OTA缓存");
        try{
            DbOta.deleteAll(DbOta.class);
            // The folder is the app's whole files directory, so only names with the OTA prefix are
            // deleted.
            File dir = new File(getOtaCacheFolder());
            if(dir.exists()){
                File[] tempList = dir.listFiles();
                if(tempList!=null&&tempList.length>0){
                    for (File temp : tempList) {
                        if (temp.getName().startsWith(OTA_CACHE_FILE_PREFIX))
                            temp.delete();
                    }
                }
            }
        }catch(Exception ex){
            log.error("清除OTA缓存出错了",ex);
        }
    }

    private static void processDownload(final Context cxt, final JSONArray newOtas) {
        // Runs off the calling thread because it queries and deletes database rows for each entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getInt or getString on a missing key throws, and since the catch sits
                    // outside the loop, the remaining entries are skipped.
                    for (int i = 0; i < newOtas.length(); i++) {
                        JSONObject newOta = newOtas.getJSONObject(i);

                        //有下载链接才处理; 同类型中版本或md5不同的本地记录删除掉
                        if (!newOta.optString("url", "").isEmpty()) {
                            boolean existSameVersion = false;
                            for (DbOta oldOta : DbOta.where("type = ?", newOta.getString("type")).find(DbOta.class)) {
                                // Example: a cached type with software 5 and new software 6 is
                                // deleted and downloaded again; equal software, eeprom and MD5
                                // sets existSameVersion and skips the download.
                                if (newOta.getInt("software") != oldOta.getSofeware() ||
                                        newOta.getInt("eeprom") != oldOta.getEeprom() ||
                                        !oldOta.getMd5().equals(newOta.getString("md5"))) {
                                    // The old record goes before the new file arrives, so if the
                                    // download fails, that type has no record until a later run.
                                    oldOta.delete();
                                } else {
                                    existSameVersion = true;
                                }
                            }

                            if (!existSameVersion) {
                                DbOta otaFile = new DbOta();
                                otaFile.setReportTicket(newOta.optString("ticket"));
                                otaFile.setHardware(newOta.getInt("hardware"));
                                otaFile.setSofeware(newOta.getInt("software"));
                                otaFile.setEeprom(newOta.getInt("eeprom"));
                                otaFile.setMd5(newOta.getString("md5"));
                                otaFile.setType(newOta.getString("type"));
                                otaFile.setRemark(newOta.optString("remark"));
                                otaFile.setSort(newOta.optInt("sort"));

                                // otaFile is not saved here; the download callback saves it after
                                // the MD5 check.
                                processOtaFile(cxt, newOta, otaFile);
                            }
                        } else {
                            log.warn(newOta + ":没有下载链接,跳过");
                        }
                    }
                } catch (JSONException e) {
                    log.error("无法解析服务器响应的OTA信息", e);
                }
            }
        }).start();
    }

    private static void processOtaFile(Context context, JSONObject info, final DbOta dbOta) throws JSONException {
        final String url = info.getString("url");
        // Both hashes are lowercased so hex letter case does not cause a mismatch.
        final String md5 = info.getString("md5").toLowerCase();
        final String type = info.getString("type");

        log.info("开始下载OTA文件:" + url);

        HttpClient.getFile(context,true, url, new BinaryHttpResponseHandler(new String[]{".*/.*"}) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String fileMd5 = Utils.toHexString(FileUtil.md5(bytes, true)).toLowerCase();

                if (fileMd5.equals(md5)) {
                    //文件写到本地
                    dbOta.setFilePath(writeByteArrayToFile(bytes, OTA_CACHE_FILE_PREFIX +type));
                    dbOta.save();
                    log.info(type + "文件下载完成");
                } else {
                    // On a mismatch, nothing is written or saved.
                    log.error("文件(url=" + url + ",md5=" + fileMd5 + ")md5不匹配,应该是:" + md5);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                log.error("下载OTA文件失败了:" + url, throwable);
            }
        });
    }

    private static String writeByteArrayToFile(byte[] data, String filename) {
        String folder = getOtaCacheFolder();
        FileUtil.byte2File(data, folder, filename);
        // This absolute path is what the record stores as its file path.
        return folder + "/" + filename;
    }

    private static String getOtaCacheFolder() {
        // Same folder that deleteAllOta scans for prefixed files.
        return APP.getAppContext().getFilesDir().getAbsolutePath();
    }
}
