/*
 * Declares the Retrofit HTTP endpoints the client uses for accounts and login, boards, feeds,
 * carousel favorites, magazines, communities, social actions, search, reporting and static files.
 * Retrofit turns each method into a request. Most methods return an RxJava Observable that runs
 * the call when subscribed and emits the converted body. Methods returning a raw ResponseBody or a
 * Response<ResponseBody> leave parsing and status checks to the caller. Most paths carry a {uid}
 * segment that no parameter here binds. Null @Query, @Field and @Header arguments are dropped from
 * the request, and List or Iterable arguments become repeated parameters.
 */
package flipboard.service;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import flipboard.galleNex.GalleNexResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import io.reactivex.rxjava3.core.Observable;

public interface FlipboardApi {
    /**
     * Sends a POST with no body parameter, so Retrofit supplies an empty body; the Object result
     * type means no specific model is required for the reply.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * The email travels as a query parameter on a POST, not in a body; loginWithMagicLink takes
     * the same email together with a token.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * The fixed type=Avatar query is part of the path string; the image bytes and their content
     * type come entirely from the RequestBody the caller builds.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody image);

    /**
     * The fixed Content-Type header overrides the body's own media type, and Retrofit compresses
     * nothing, so state must already hold deflated form data to match the declared encoding. A
     * null revision is left out of the query.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody state);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdDataToS3(@Url String url, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody screenshot, @Part("ad.json") RequestBody ad, @Part("metadata.json") RequestBody metadata);

    /**
     * A null boardIds drops the filter, which makes the request the same as getAllBoards.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Title, description and one addSection field per entry go in a POST form;
     * createBoardWithRootTopic reaches the same path by GET, with the values in the query.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithSections(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> addSections);

    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithRootTopic(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> addSections);

    /**
     * Each id becomes its own boardId parameter: the list [a, b] gives boardId=a&boardId=b.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * All updateBoard methods share one endpoint and differ only in which query keys they send.
     * Each passes the board version the caller holds, and an empty list adds no parameter for its
     * key.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> addMagazines, @Query("version") int version);

    /**
     * Section removals and exclusion additions travel in one request, so both changes reach the
     * server together.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSectionsAndAddExclusions(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSections, @Query("addExclusion") List<String> addExclusions, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    /**
     * A null ranking is omitted, while the exclusion lists are still sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    /**
     * A null title or description is omitted, so only the details supplied are sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionToBoard(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeSectionFromBoard(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    /**
     * A GET on the feed path that returns the unparsed body; getForYouRecommendations POSTs to the
     * same path with nostream and flushCache set, and its reply is converted into a
     * FeedItemStream.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sections);

    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> getForYouRecommendations(@Query("sections") String sections);

    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> loadMoreForFeed(@Query("sections") String sections, @Query("limit") int limit, @Query(encoded = true, value = "pageKey") String pageKey, @Query("ngl") boolean ngl);

    /**
     * The fixed parameters are sent first, then every entry of queryParams. Retrofit throws on a
     * null map or on a null key or value in it, and body must not be null. As in loadMoreForFeed,
     * the caller must consume and close the streamed body.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> refreshFeeds(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @Query("ngl") boolean ngl, @QueryMap Map<String, Object> queryParams, @Body RequestBody body);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String section);

    /**
     * Booleans are written as true or false; sending undo=true repeats the same type, entity and
     * context with the flag set.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * Sends the same token fields as loginWithServiceToken, but to the connectWithSSOWithToken
     * path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> signUpWithServiceToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * The three updateAccountProfile methods post to one path, and each sends only its own fields;
     * a null string here is left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfile(@Field("realName") String realName, @Field("image") String image, @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateApEnabled(@Field("apEnabled") boolean apEnabled);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updatePrivateProfile(@Field("privateProfile") boolean privateProfile);

    /**
     * forgetCurrentAccount is a boxed Boolean, so a null value leaves it out of the form entirely.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * authEndpoint is inserted as already encoded, so its slashes stay as path separators:
     * v1/x/login gives v1/x/login/{uid}. The fields map and the password are merged into one form
     * body, and a null key or value in the map makes Retrofit throw.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    Observable<UserInfo> loginAtEndpoint(@Path(encoded = true, value = "authEndpoint") String authEndpoint, @FieldMap Map<String, String> fields, @Field("password") String password);

    /**
     * loginService and password are added to the entries of the fields map in the same form body,
     * under the same null rules as loginAtEndpoint.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    Observable<UserInfo> loginToService(@FieldMap Map<String, String> fields, @Field("password") String password, @Field("loginService") String loginService);

    /**
     * Unlike the other account calls, the path ends in a literal 0 in place of {uid}.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    /**
     * slToken is sent as the SL-Token header, and a null value leaves the header out.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    @FormUrlEncoded
    @POST("v1/curator/galleNex/{uid}")
    Observable<GalleNexResponse> galleNex(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    /**
     * The path fixes four key parameters, and the four value parameters are appended after them in
     * declaration order, so the nth value pairs with the nth key: visibility, title, description,
     * then the flag. Retrofit omits a null value, which would shift later values against the keys,
     * so all three strings must be non-null.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String target, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    /**
     * Uses the same edit endpoint with a single fixed key, so one value pairs with
     * magazinePinnedItem.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> pinMagazineItem(@Query("target") String target, @Query("value") String value);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithServiceToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * version rides in the query, while the form body carries one sections field for each entry.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselSections(@Query("version") int version, @Field("sections") List<String> sections);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorite(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl);

    /**
     * Both optoutCarouselFavorite methods post to one path and differ only in field name:
     * removeSections here, addSections in optoutCarouselFavorites.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> removeCarouselFavorites(@Field("removeSections") Iterable<String> removeSections);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optoutCarouselFavorites(@Field("addSections") Iterable<String> addSections);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * Both indexes go in the form body and version goes in the query.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselSections(@Query("version") int version, @Field("sections") List<String> sections);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String ownerId);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionId);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> unjoinCommunity(@Query("target") String target);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String ownerId);

    /**
     * limit caps the page size and pageKey selects the page, and a null pageKey is omitted;
     * getCommunityGroupExperts adds the fixed filter=experts to the same path.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> getStoryboardsList();

    /**
     * Adds a bookmark with form fields in a POST; deleteBookmark sends the same oid and userid as
     * query parameters on a DELETE.
     */
    @FormUrlEncoded
    @POST("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> addBookmark(@Field("oid") String oid, @Field("userid") String userId);

    @DELETE("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> deleteBookmark(@Query("oid") String oid, @Query("userid") String userId);

    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> share(@Query("oid") String oid);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlike(@Query("oid") String oid);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> like(@Query("oid") String oid);

    /**
     * Each id becomes its own serviceUserid parameter; unfollowUsers takes the same parameters.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    /**
     * Sends the ids as repeated oid form fields in a POST body rather than as query parameters,
     * which keeps long id lists out of the URL.
     */
    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    Observable<CommentaryResult> getCommentary(@Field("oid") List<String> oids);

    /**
     * A null revision is omitted from the query, as in putUserState.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * Has no categories filter and returns the raw body, unlike the medium2 search variants below.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionFullSearch(@Query("q") String query);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * nostream=true lets the response be converted into SearchResultStream. sectionFullSearch
     * returns the raw body instead.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String query, @Query("aggregate_result_count") Integer aggregateResultCount);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(@Query("q") String query, @Query("see_more") String seeMore);

    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    /**
     * Returns a plain Call rather than Observable. Null validator headers are dropped, making the request
     * unconditional. With an ETag or date that matches, an HTTP server may answer 304 with no
     * body.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale);

    /**
     * Unlike getStaticFile, this wraps the reply in Response. A 304 or any other non-2xx answer is
     * emitted as a Response with a null body and an error body, not as an error. queryParams
     * follows the same null rules as in refreshFeeds.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> downloadStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince,
                                                  @Query("lang") String lang, @Query("locale") String locale,
                                                  @QueryMap Map<String, Object> queryParams);

    /**
     * Requests a fixed file name with premium=1 and no conditional headers, and converts the reply
     * straight to ConfigContentGuide.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuide();

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * report is serialized as the request body by the converter configured on the Retrofit
     * instance and must not be null; needsSignedUrl is sent as true or false.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> reportAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper report);

    /**
     * The flagItem path is shared: type is fixed to reportUser here, while flagSectionItem,
     * flagComment and flagItem take type from the caller.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid, @Query("section") String section);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSectionItem(@Query("section") String section, @Query("type") String type);

    /**
     * Null arguments are omitted, so only the identifiers supplied are sent.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    @GET("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Query("service") String service);

    /**
     * Both email and password travel in the POST form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateUserEmail(@Field("email") String email, @Field("password") String password);

    /**
     * lat and lon are written with Double.toString, so small magnitudes use exponent form: 0.0001
     * becomes 1.0E-4.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLists(@Query("lat") double lat, @Query("lon") double lon);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    /**
     * The leading slash makes the path absolute, so it replaces any path segments of the base URL
     * instead of being appended to them.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEdus();

    /**
     * Each vararg becomes a repeated edu_id. An empty call sends the same request as getEdus.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getUserCommsById(@Query("edu_id") String... eduIds);
}
