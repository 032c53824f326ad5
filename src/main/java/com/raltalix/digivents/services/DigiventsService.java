/*
 * Declares the Retrofit endpoints for authentication, login, query export, user fetch and save,
 * statistics and ratings upload. Most calls carry the session cookie as an explicit Cookie header,
 * so callers must pass it on every request. Paths without a leading "/" resolve relative to the
 * base URL path, and the others resolve against its host.
 */
package com.raltalix.digivents.services;

import com.raltalix.digivents.dto.DigiventsQuery;
import com.raltalix.digivents.dto.DigiventsQueryResult;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.dto.Utente;
import com.raltalix.digivents.dto.Valutazione;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DigiventsService {

    /**
     * Credentials and device UDID are sent as query parameters, with the fixed V=4.
     */
    @GET("Auth.ashx?V=4")
    Call<Object> authenticateUser(@Header("Cookie") String cookie, @Query("IdEvento") long eventoId,
                                   @Query("user") String user, @Query("password") String password,
                                   @Query("UDID") String udid
    );

    @GET("/login.ashx?m=login")
    Call<ServiceResponse<String>> login(@Query("User") String user, @Query("Pass") String password
    );

    /**
     * The query object is posted as the body, and the rows come back wrapped in ServiceResponse.
     */
    @POST("ExportJson.ashx")
    Call<ServiceResponse<DigiventsQueryResult>>
                executeQuery(@Header("Cookie") String cookie, @Query("IdEvento") long eventoId, @Body DigiventsQuery digiventsQuery);


    @GET("/api/EvtUtenti.ashx?m=get")
    Call<ServiceResponse<Utente>> getUser(@Header("Cookie") String cookie, @Query("ID_U") String idUser,
                                          @Query("ID_E") long eventoId);


    @POST("/api/EvtUtenti.ashx?UPDATE=1&m=save")
    Call<ServiceResponse<Utente>> saveUser(@Header("Cookie") String cookie, @Body Utente utente);

    @POST("/api/setStatistiche.ashx")
    Call<Object> sendStats(@Header("Cookie") String cookie, @Body List<Statistica> statistiche);

    @POST("/api/setRatings.ashx")
    Call<Object> sendRates(@Header("Cookie") String cookie, @Body List<Valutazione> valutazioni);

}
