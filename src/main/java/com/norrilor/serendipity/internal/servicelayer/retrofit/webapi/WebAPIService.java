/*
 * Declares the HTTP endpoints that Retrofit turns into a client: each method maps to one request,
 * and the returned Call sends nothing until it is executed or enqueued. Registration,
 * authentication and getIP send no token, while the other calls take one from the caller and send
 * it in the Authentication-Token header. Paths start with a slash, so Retrofit resolves them
 * against the host of the base URL and drops any path the base URL has; getIP instead requests the
 * base URL itself. Bodies and responses are converted by whatever converters the Retrofit instance
 * was built with.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.webapi;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAnalytics;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestRegistration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestWoo;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseClientPoi;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDelete;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseExport;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseProfiles;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRalderen;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebAPIService {

  /**
   * The type and name values fill the two path segments, so this one method reaches many
   * endpoints; Retrofit URL-encodes them by default. The response body is left untyped as Object.
   */
  @POST("/mobile/api/v1.0/{type}/{name}")
  Call<Object> post2ServiceLayer(@Header("Authentication-Token") String authToken,
                                 @Body RequestServiceLayer serviceLayerRequest,
                                 @Path("type") String type, @Path("name") String name);

  /**
   * Sent without the token header, unlike the token-guarded calls below.
   */
  @POST("/mobile/api/v1.0/fwm/get_auth_token")
  Call<ResponseAuthentication> auth(@Body RequestAuthentication requestAuthentication);

  @POST("/mobile/api/v1.0/fwm/register")
  Call<ResponseRegistration> register(@Body RequestRegistration requestRegistration);

  /**
   * Requests the base url and returns the response body as the IP string.
   */
  @GET(".")
  Call<String> getIP();

  /**
   * A List query repeats tile_id once per element, so tiles a and b give tile_id=a&tile_id=b. The
   * int version is always sent, while Retrofit leaves out String query values that are null.
   */
  @GET("/mobile/api/v1.0/fwm/get_ralderen_codes")
  Call<ResponseRalderen> getRalderenCodes(@Header("Authentication-Token") String authToken,
      @Query("client_id") String clientId, @Query("version") int version, @Query("classification") String classification,
      @Query("tile_id") List<String> tileIds);

  @GET("/mobile/api/v1.0/profile/get_definitions")
  Call<ResponseProfiles> getProfiles(@Header("Authentication-Token") String authToken, @Query("client_id") String clientId,
                                     @Query("framework_id") String frameworkId, @Query("cvcql_version") String version);

  /**
   * Config is fetched with POST so that RequestConfig can travel as the request body; the reply is
   * mapped onto ResponseConfig.
   */
  @POST("/mobile/api/v1.0/fwm/config")
  Call<ResponseConfig> getConfig(@Header("Authentication-Token") String authToken, @Body RequestConfig requestConfig);

  @POST("/mobile/api/v1.0/fwm/analytics")
  Call<Object> sendFrameworkAnalytics(@Header("Authentication-Token") String authToken,
                                      @Body RequestAnalytics requestAnalytics);

  @GET("/mobile/api/v1.0/fwm/get_geo_points")
  Call<ResponsePOI> getGeoPoints(@Header("Authentication-Token") String authToken, @Query("client_id") String clientId,
                                 @Query("framework_id") String frameworkId, @Query("tile_id") List<String> tileIds);

  /**
   * The external_id argument fills the set_id query parameter, not a parameter of its own name.
   */
  @GET("/mobile/api/v1.0/fwm/get_geo_points_for_client")
  Call<ResponseClientPoi> getClientGeoPoints(@Header("Authentication-Token") String authToken,
                                             @Query("client_id") String clientId, @Query("framework_id") String frameworkId,
                                             @Query("set_id") String external_id,
                                             @Query("tile_id") List<String> tileIds);

  /**
   * The response body is untyped, as it is for analytics and post2ServiceLayer.
   */
  @POST("/mobile/api/v1.0/core/windows_of_opportunity")
  Call<Object> sendWoos(@Header("Authentication-Token") String authToken,
                        @Body RequestWoo woos);

  /**
   * This shares its path with deleteFramework; only the HTTP method decides whether the export id
   * is fetched or the framework data is deleted.
   */
  @GET("/mobile/api/v1.0/fwm/framework_data")
  Call<ResponseExport> getFWExportDataId(@Header("Authentication-Token") String authToken,
                                         @Query("client_id") String clientId,
                                         @Query("framework_id") String frameworkId);

  @DELETE("/mobile/api/v1.0/fwm/framework_data")
  Call<ResponseDelete> deleteFramework(@Header("Authentication-Token") String authToken,
                                       @Query("client_id") String clientId,
                                       @Query("framework_id") String frameworkId);

}
