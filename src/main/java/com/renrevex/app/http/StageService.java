/*
 * Declares the Retrofit endpoints for ride stages. They create a stage, update its distance and
 * stats, and upload a record file, with paths relative to the service's base URL. Methods
 * returning Call are for the plain JSON service. The capitalized Observable methods need the
 * RxJava adapter that RetrofitHttp.getJSONRxService adds. Responses are converted to fastjson
 * JSONObject.
 */
package com.renrevex.app.http;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

public interface StageService {
    @FormUrlEncoded
    @POST("stage.api")
    Call<JSONObject> createStage(
            @Field("bike_id") float bike_id,
            @Field("date") String dateStamp,
            @Field("distance") float distance,
            @Field("calorie") int calorie,
            @Field("time_length") int time);

    @FormUrlEncoded
    @PUT("stage/{stage_id}.api")
    Call<JSONObject> updateStage(
            @Path("stage_id") int stageId,
            @Field("distance") float distance,
            @Field("calorie") int calorie,
            @Field("time_length") int time);

    /**
     * The quotes embedded in the part name cause the multipart Content-Disposition to read
     * name="file"; filename="file". The server then receives the part as a file upload.
     */
    @Multipart
    @POST("stage/{stage_id}/record.api")
    Call<JSONObject> uploadRecord(
            @Path("stage_id") int stageId,
            @Part("file\"; filename=\"file\" ") File recordFile);

    @Multipart
    @POST("stage/{stage_id}/record.api")
    Call<JSONObject> uploadRecord(
            @Path("stage_id") int stageId,
            @Part("file\"; filename=\"file\" ") RequestBody recordFile,
            @Part("description") RequestBody description);

    @Multipart
    @POST("stage/{stage_id}/record.api")
    Call<JSONObject> uploadRecordKK(
            @Path("stage_id") int stageId,
            @Part("file\"; filename=\"file\" ") RequestBody recordFile,
            @Part("description") RequestBody description);

    /**
     * A plain "file" part name gives no filename attribute, unlike the other upload methods.
     */
    @Multipart
    @POST("stage/{stage_id}/record.api")
    Call<JSONObject> uploadRecordTT(
            @Path("stage_id") int stageId,
            @Part("file") RequestBody recordFile);



    // RX
    @FormUrlEncoded
    @POST("stage.api")
    Observable<JSONObject> CreateStage(
            @Field("bike_id") float bike_id,
            @Field("create_date") String dateStamp,
            @Field("distance") float distance);

    @FormUrlEncoded
    @PUT("stage/{stage_id}.api")
    Observable<JSONObject> UpdateDistance(
            @Path("stage_id") int stageId,
            @Field("distance") float distance);

    @Multipart
    @POST("stage/{stage_id}/record.api")
    Observable<JSONObject> UploadRecord(
            @Path("stage_id") int stageId,
            @Part("file\"; filename=\"file\" ") RequestBody recordFile,
            @Part("description") RequestBody description);
}
