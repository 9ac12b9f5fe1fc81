/*
 * Retrofit interface for the two progress endpoints, with paths relative to the endpoint set on
 * the RestAdapter. Both calls are asynchronous, and the Callback receives a ResponseResult built
 * by the adapter's converter.
 */
package com.velbetec.speechtrainer.testprep.web.progressreport;

import com.velbetec.speechtrainer.unit.v4.pojos.ResponseResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

interface K12Api {
    @GET("/ClientProgressReportV4")
    public void getClientProgress(@Query("session_id") String sesssionId,
                                  Callback<ResponseResult> callback);

    /**
     * The report is sent as a form-encoded body field, whereas fetching passes the session ID as a
     * query parameter.
     */
    @FormUrlEncoded
    @POST("/ClientProgressReportV4")
    public void reportClientProgress(@Field("session_id") String sessionId,
                                     @Field("report") String report,
                                     Callback<ResponseResult> callback);
}
