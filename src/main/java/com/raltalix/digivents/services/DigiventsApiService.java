/*
 * Declares the Retrofit endpoints for agenda saving and removal, social posts with images and
 * beacon push requests. Each method returns a Call that the caller must execute or enqueue, as
 * BeaconService does with sendPush. Paths starting with "/" resolve against the host of the base
 * URL.
 */
package com.raltalix.digivents.services;

import com.raltalix.digivents.dto.BeaconPushMessage;
import com.raltalix.digivents.dto.BeaconPushMessageResponse;
import com.raltalix.digivents.dto.EvtUserAgenda;
import com.raltalix.digivents.dto.WallPost;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DigiventsApiService {
    @POST("/api/EvtUserMyAgenda.ashx?m=save")
    Call<EvtUserAgenda> saveSessionToMyAgenda(@Body EvtUserAgenda evtUserAgenda);

    @POST("/api/EvtUserMyAgenda.ashx?m=delete")
    Call<ServiceResponse<Object>> removeSessionFromMyAgenda(@Query("IdAgenda") long idAgenda, @Query("IdEvtUser") long idEvtUser);

    @POST("/api/Social/Post.ashx?m=addPostWithImage")
    Call<ServiceResponse<WallPost>> addPostWithImage(@Body WallPost wallPost);

    /**
     * Event id, user id and language go in the query string, while the message is sent as the
     * request body.
     */
    @POST("/Pushes/SendPushFromApp.ashx")
    Call<BeaconPushMessageResponse> sendPush(@Query("IdEvento") long idEvento, @Query("DIGIVENTS_LOGGED_USER_ID") long idUtente, @Query("LINGUA") String lingua, @Body BeaconPushMessage beaconPushMessage);
}
