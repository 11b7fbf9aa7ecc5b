/*
 * Serializes ride records into a compact delta-encoded byte stream and back, wrapped in GZIP.
 * compressData turns each DbRecord into a JSON map, then writes a two-byte length, the JSON
 * profile, and for every record and profile attribute the scaled difference from the previous
 * record as a variable-length signed integer. decompressData reverses this, reading the embedded
 * profile first so decoding follows the attribute list that was written. The read position is the
 * static index field shared by commonDecompress and bytes2Long, so one decode must finish before
 * another starts.
 */
package com.renrevex.app.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrevex.app.module.db.DbRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DiffDataUtils {

    /**
     * 返回gzip压缩过后的数据
     *
     * @param records
     * @return 返回压缩后的数据
     */
    public static byte[] compressData(List records) {
        // The profile travels inside the payload, so decoding never calls this builder.
        JSONObject profile = getProfileWithType();
        byte[] res = commonCompress(recordsToDiffArray(records), profile);
        // An empty or null record list yields null instead of a header-only payload.
        if (res == null) return null;

        try {
            return compressBytesWithGZIP(res);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 一般的压缩逻辑
     *
     * @param records 需要压缩的数据集合
     * @param profile flexo - json 中指标数据配置信息
     * @return 返回压缩后的数据字节数组
     */
    private static byte[] commonCompress(List<JSONObject> records, JSONObject profile) {
        if (records == null || records.size() == 0) return null;
        if (profile == null) return null;
        JSONArray attributes = profile.getJSONArray("attributes");
        StringBuffer buffer = new StringBuffer();
        JSONObject lastRec = new JSONObject();
        String profileStr = JSON.toJSONString(profile);
        int length = profileStr.length();
        // Two chars hold the profile length as high and low byte, so 300 becomes 1 and 44 and 120
        // becomes 0 and 120; str2Bytes maps each char to one byte, making the header exactly two
        // bytes.
        String lengthStr = length >= 256 ? (char) (length / 256) + "" + (char) (length % 256) : "\0" + (char) (length);
        buffer.append(lengthStr).append(profileStr);
        for (JSONObject record : records) {
            // A null record leaves lastRec unchanged, so the next record is diffed against the
            // last non-null one.
            if (record == null) continue;
            // One value per attribute is written in list order, which is the order the decoder
            // walks the same list.
            for (int i = 0; i < attributes.size(); i++) {
                JSONArray attr = attributes.getJSONArray(i);
                // Keys absent from a record, such as electric_current which recordToDiffMap never
                // sets, read as 0 through fastjson's primitive getters.
                String key = attr.getString(0);
                double defaultVal = attr.getDoubleValue(1);
                // Element 3 is a count of decimal digits: 2 gives precision 100 and keeps
                // hundredths, 0 gives 1 and means integer deltas.
                int precision = (int) Math.pow(10, attr.getIntValue(3));
                // The first record is diffed against each attribute's default from element 1;
                // after that lastRec is the previous record.
                if (!lastRec.containsKey(key)) {
                    lastRec.put(key, defaultVal);
                }
                int val;
                // Integer attributes are diffed as ints, so timestamps 1000 then 1003 write 3.
                if (precision == 1) {
                    val = lastRec.getIntValue(key);
                    val = record.getIntValue(key) - val;
                } else {
                    // Decimal attributes are scaled then rounded: distance 12.30 then 12.34 at
                    // precision 100 gives round(4.0) = 4.
                    double last = lastRec.getDoubleValue(key);
                    val = (int) Math.round(precision * (record.getDoubleValue(key) - last));
                }
                buffer.append(long2Str(val));
            }
            // The current record becomes the baseline for the next record's differences.
            lastRec = record;
        }
        return str2Bytes(buffer.toString());
    }

    /**
     * 将字节数组解压缩
     *
     * @param data 原始压缩数据进行解压缩,返回解压缩后的数据
     * @return 返回解压缩后的数据字节数组
     */
    public static List<JSONObject> decompressData(byte[] data) {
        // Null input returns null, as does any GZIP read error.
        if (data == null) return null;
        try {
            return commonDecompress(decompressBytesWithGZIP(data));
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * 一般的解压缩逻辑
     *
     * @param data 需要解压缩的数据,返回一个解压缩后的对象集合
     * @return 返回解压缩后的对象集合
     */
    private static List<JSONObject> commonDecompress(byte[] data) {
        List<JSONObject> records = new ArrayList<>();

        // The masks read the two header bytes as unsigned, high then low, so 0x01 0x2C gives 300.
        int profileStrLen = (data[0] & 0xff) * 256 + (data[1] & 0xff);
        byte[] profileStr = new byte[profileStrLen];
        System.arraycopy(data, 2, profileStr, 0, profileStrLen);
        // Attributes are parsed from the payload itself, so values are decoded in the order they
        // were written.
        JSONArray attributes = JSON.parseObject(new String(profileStr)).getJSONArray("attributes");
        JSONObject lastRec = new JSONObject();
        // The body starts right after the header; bytes2Long advances this shared cursor.
        index = 2 + profileStrLen;

        // Each pass builds one record with one value per attribute, and the loop ends when the
        // cursor reaches the end.
        while (data.length > 0 && index < data.length) {
            JSONObject record = new JSONObject();
            for (JSONArray attr : (Iterable<JSONArray>) (Iterable) attributes) {
                String key = attr.getString(0);
                double defaultVal = attr.getDoubleValue(1);
                double precision = Math.pow(10, attr.getIntValue(3));
                if (!lastRec.containsKey(key)) {
                    lastRec.put(key, defaultVal);
                }
                // Values accumulate as doubles, previous value plus delta divided by precision, so
                // 12.30 + 4/100 = 12.34; integer attributes also come back as doubles.
                double last = lastRec.getDoubleValue(key);
                last += bytes2Long(data) / precision;
                record.put(key, last);
            }
            records.add(record);
            lastRec = record;
        }

        return records;
    }

    /**
     * 将字节数组进行解压缩
     *
     * @param data 需要解压缩的源数据，返回一个解压缩后的数组
     * @return 返回解压缩后的数据字节
     * @throws IOException 在解压缩的过程中可能会发生IO异常
     */
    private static byte[] decompressBytesWithGZIP(byte[] data) throws IOException {
        // Reads in 1 KB chunks until the stream reports -1, gathering the whole inflated payload.
        GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int bytesRead = zis.read(buffer);
            if (bytesRead == -1) break;
            baos.write(buffer, 0, bytesRead);
        }
        zis.close();
        byte[] res = baos.toByteArray();
        baos.close();
        return res;
    }

    /**
     * 将字节数组压缩使用gzip进行压缩
     *
     * @param data 需要进行压缩的字符串数据
     * @return 返回压缩后的数据字节
     * @throws IOException 压缩过程中，可能抛出IO异常
     */
    private static byte[] compressBytesWithGZIP(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(baos);
        zos.write(data);
        // Closing the GZIP stream writes the remaining compressed data and trailer, so it must
        // happen before toByteArray or the result would be incomplete.
        zos.close();
        byte[] res = baos.toByteArray();
        baos.close();

        return res;
    }

    /**
     * 生成flexo-json中指标数据的配置信息
     *
     * @return 返回一个flexo-json需要的数据
     */
    public static JSONObject getProfileWithType() {
        // file_type names the format and version; only attributes is read back when decoding.
        JSONObject res = new JSONObject();
        JSONObject fileType = new JSONObject();
        fileType.put("version", "1");
        fileType.put("name", "bcs");
        res.put("file_type", fileType);

        // Entries are read by position: 0 is the key, 1 the starting value for the first record, 3
        // the number of decimal digits kept.
        JSONArray attributes = new JSONArray();
        attributes.add(new Object[]{"timestamp", 0, 18446744073709551616.00, 0});
        attributes.add(new Object[]{"calorie", 0, 42949672.95, 2});
        attributes.add(new Object[]{"distance", 0, 184467440737095520.00, 2});
        attributes.add(new Object[]{"gear", 0, 100, 0});
        attributes.add(new Object[]{"battery", 0, 100, 0});
        attributes.add(new Object[]{"electric_current", 0, 4294967.296, 3});
        attributes.add(new Object[]{"speed", 0, 1300.00, 2, -3.6});
        attributes.add(new Object[]{"total_distance", 0, 184467440737095520.00, 2});
        attributes.add(new Object[]{"status", 0, 100, 0});
        attributes.add(new Object[]{"power", 0, 42949672.95, 0});
        res.put("attributes", attributes);
        // primary_key declares timestamp ascending, but the encoder writes records in list order
        // without sorting.
        JSONObject primaryKey = new JSONObject();
        primaryKey.put("attribute", "timestamp");
        primaryKey.put("order", "asc");
        res.put("primary_key", primaryKey);

        return res;
    }

    /**
     * 将原始的数据转换为符号逻辑
     *
     * @param records 需要进行转换的原始数据
     * @return 返回一个转换后的集合
     */
    private static List<JSONObject> recordsToDiffArray(List<DbRecord> records) {
        // A null list gives null and null elements are dropped.
        if (records == null) return null;

        List<JSONObject> res = new ArrayList<>();
        for (DbRecord record : records) {
            if (record == null) continue;
            res.add(recordToDiffMap(record));
        }
        return res;
    }

    /**
     * 将原始数据转换为符合逻辑的对象
     *
     * @param record 原始数据
     * @return 返回经过逻辑处理后的对象
     */
    private static JSONObject recordToDiffMap(DbRecord record) {
        if (record == null) return null;
        JSONObject res = new JSONObject();
        // stage_id is put here but is not in the profile's attributes, so it is not encoded.
        res.put("stage_id", record.getStage_id());
        res.put("timestamp", record.getTimestamp());
        res.put("calorie", record.getCalorie());
        res.put("distance", record.getDistance());
        res.put("gear", record.getGear());
        res.put("battery", record.getBattery());
        res.put("speed", record.getSpeed());
        res.put("total_distance", record.getTotal_distance());
        res.put("status", record.getStatus());
        res.put("power", record.getPower());

        return res;
    }

    //索引
    private static int index;

    /**
     * 将字节数组转换为长整型
     *
     * @param arr 需求长整型的字节数组
     * @return 返回一个长整型数据
     */
    private static long bytes2Long(byte[] arr) {
        while ((arr[index] & 0xff) < 128) index++;
        // After the skip above, index sits on a lead byte with its high bit set: bit 0x40 is the
        // sign and the low six bits start the magnitude, so 0xC5 decodes to -5.
        int sig = (arr[index] & 0x40) == 64 ? -1 : 1;
        long res = arr[index] & 0x3f;
        index++;
        // Each following byte below 128 adds seven low bits; 0x80 then 0x64 gives 0*128 + 100 =
        // 100, and the next lead byte or the array end stops the loop.
        while (index < arr.length && (arr[index] & 0xff) < 128) {
            res = res << 7;
            res += arr[index];
            index++;
        }
        return sig * res;
    }

    /**
     * 将字符串转换为字节数组
     *
     * @param str 需要进行转换的字符串
     * @return 返回一个字节数组
     */
    private static byte[] str2Bytes(String str) {
        // Keeps only the low eight bits of each char, which loses nothing for the two header
        // chars, the ASCII profile and long2Str output.
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            bytes[i] = (byte) (str.charAt(i) & 0xff);
        }
        return bytes;
    }

    /**
     * 将指定的值转换成flexo-json数据
     *
     * @param l 需要进行转换的长整型数据
     * @return 返回一个flexo-json数据
     */
    private static String long2Str(long l) {
        // The magnitude is split into 7-bit groups from the low end, each prepended, until at most
        // six bits remain for the lead char; 100 becomes lead 0x80 followed by 0x64.
        String res = "";
        long abs = Math.abs(l);
        while (abs > 0x3f) {
            res = (char) (abs & 0x7f) + res;
            abs = (abs >> 7);
        }
        // 首字节标记符号: 0x80 为正, 0xc0 为负或零
        res = (char) (abs | (l > 0 ? 0x80 : 0xc0)) + res;
        return res;
    }
}
