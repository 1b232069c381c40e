/*
 * Declares the Retrofit endpoints of the Flap service: commenting, liking, sharing, flagging,
 * blocking, search, boards, bell notifications, link shortening and image upload. Paths are
 * relative, so each resolves against the base URL set in FlapClientFactory.createApi. The two
 * paths that start with a slash are the exception and resolve from the host root. Most paths hold
 * a literal {uid} segment that no parameter fills; the interceptor from
 * createCommonParamsInterceptor replaces it with the user id. Every call suspends, and all except
 * searchCategories return an ApiResult pairing the success type with ErrorResponse.
 */
package app.flap

import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapListResponse
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.FlipusResult
import com.flipboard.networking.flap.data.RecommendedFiltersResult
import com.flipboard.networking.flap.data.SearchCategoriesResult
import com.flipboard.networking.flap.data.SearchItemsResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.flipboard.networking.flap.response.ActivityItemsResponse
import com.flipboard.networking.flap.response.BoardResponse
import com.flipboard.networking.flap.response.ErrorResponse
import com.flipboard.networking.flap.response.RssResponse
import com.flipboard.networking.flap.response.ShortenUrlResponse
import kotlinx.serialization.json.JsonElement
import network.ApiResult
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlapApi {

    /**
     * Form fields go in the body while force stays in the query string. Each link becomes its own
     * link field, so an empty list sends none. A null parentId drops the parent field, because
     * Retrofit skips null values.
     */
    @POST("v1/social/reply/{uid}")
    @FormUrlEncoded
    suspend fun postReply(
        @Field("oid") socialId: String,
        @Field("text") commentText: String,
        @Field("link") link: List<String>,
        @Field("parent") parentId: String?,
        @Query("force") force: Boolean,
    ): ApiResult<CommentPostResult, ErrorResponse>

    @POST("v1/social/unlike/{uid}")
    suspend fun unlikeItem(
        @Query("oid") oid: String,
    ): ApiResult<FlapResult, ErrorResponse>

    /**
     * As a GET, every value rides in the query string; url and fuid are left out when null, while
     * the other four are always sent.
     */
    @GET("v1/social/flagItem/{uid}")
    suspend fun flagItem(
        @Query("oid") socialId: String,
        @Query("section") sectionId: String,
        @Query("url") source: String?,
        @Query("type") type: String,
        @Query("commentid") commentId: String,
        @Query("fuid") flipboardUserId: String?,
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Each id in socialIds adds a separate oid parameter, and the three optional parameters
     * default to null and are then omitted, so a bare call sends only the oid values.
     */
    @GET("v1/social/comments/{uid}")
    suspend fun getComments(
        @Query("oid") socialIds: List<String>,
        @Query("limit") limit: Int? = null,
        @Query("pageKey") pageKey: String? = null,
        @Query("parent") parentCommentId: String? = null,
    ): ApiResult<ActivityItemsResponse, ErrorResponse>

    /**
     * This path has no {uid} segment, so only the interceptor's query parameters are added to it.
     */
    @GET("v1/content/flipus")
    suspend fun getFlipusResult(
        @Query("url") url: String
    ): ApiResult<FlipusResult, ErrorResponse>

    /**
     * Sends one oid query pair per id, as getLikes does; an empty list sends no oid at all.
     */
    @GET("v1/social/shares/{uid}")
    suspend fun getShares(
        @Query("oid") oids: List<String>
    ): ApiResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/likes/{uid}")
    suspend fun getLikes(
        @Query("oid") oids: List<String>
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Text, oid, target and url are form fields, while service, userid, magazineUserid and the
     * repeated link values go in the query string. Because userid is already present, the
     * common-params interceptor keeps it instead of adding the provider's uid.
     */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment")
    suspend fun shareWithComment(
        @Field("text") text: String,
        @Field("oid") oid: String,
        @Field("target") target: String,
        @Field("url") url: String,
        @Query("service") service: String,
        @Query("userid") userId: String,
        @Query("magazineUserid") magazineUserId: String,
        @Query("link") link: List<String>,
    ): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * Each entry in userIds becomes its own serviceUserid query pair next to the single service
     * value.
     */
    @GET("v1/social/block/{uid}")
    suspend fun blockUsers(
        @Query("serviceUserid") userIds: List<String>,
        @Query("service") service: String
    ): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Takes any Collection, so a Set of ids works too; each element becomes a separate oid form
     * field in the POST body.
     */
    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    suspend fun getActivity(@Field("oid") socialIds: Collection<String>): ApiResult<ActivityItemsResponse, ErrorResponse>


    /**
     * The image is the raw request body, sent with whatever content type the RequestBody carries,
     * while the dimensions and the reserved value go in the query string.
     */
    @POST("v1/social/imageURL/{uid}")
    suspend fun uploadImage(
        @Query("width") imageWidth: Int,
        @Query("height") imageHeight: Int,
        @Query("reserved") shortUrl: String,
        @Body imageFile: RequestBody,
    ): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * A null oid leaves that form field out, so only url is posted.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    suspend fun shortenUrl(
        @Field("url") url: String,
        @Field("oid") oid: String?
    ): ApiResult<ShortenUrlResponse, ErrorResponse>

    @POST("v1/social/like/{uid}")
    suspend fun likeItem(
        @Query("oid") oid: String,
    ): ApiResult<FlapResult, ErrorResponse>


    @GET("v1/social/comment/{uid}")
    suspend fun getComment(
        @Query("oid") socialId: String,
    ): ApiResult<ActivityItemsResponse, ErrorResponse>

    /**
     * The version is a query value while the edits are form fields. A null title, description,
     * ranking or section list is not sent, so a caller can send just the parts it sets. The filter
     * is required and, as a form field, becomes text through Retrofit's string conversion rather
     * than a body converter.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateBoard/{uid}")
    suspend fun updateBoard(
        @Query("boardId") boardId: String,
        @Query("version") version: Int,
        @Field("title") title: String?,
        @Field("description") description: String?,
        @Field("ranking") ranking: String?,
        @Field("addSection") subsectionIdsToAdd: List<String>?,
        @Field("removeSection") subsectionIdsToRemove: List<String>?,
        @Field("filter") filter: JsonElement,
    ): ApiResult<BoardResponse, ErrorResponse>

    @GET("v1/bellnotifications/subscriptions/{uid}")
    suspend fun getSubscriptions(): ApiResult<FlapListResponse<Magazine>, ErrorResponse>


    @GET("v1/social/reserveURL/{uid}")
    suspend fun reserveUrl(): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * The nostream=true value is fixed in the path; Retrofit appends q and aggregate_result_count
     * after it and drops the count when null.
     */
    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    suspend fun searchItems(
        @Query("q") searchQuery: String,
        @Query("aggregate_result_count") resultCount: Int?
    ): ApiResult<SearchItemsResult, ErrorResponse>

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    suspend fun removeReply(
        @Field("oid") socialId: String,
        @Field("target") commentId: String
    ): ApiResult<FlapResult, ErrorResponse>

    /**
     * Returns a plain Retrofit Response instead of ApiResult, so callers must check isSuccessful
     * and handle a possibly null body. It hits the same endpoint as searchCategoriesWithCount but
     * sends see_more instead of a result count.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchCategories(
        @Query("q") searchQuery: String,
        @Query("see_more") searchType: String?
    ): Response<SearchCategoriesResult>

    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    suspend fun shortenSection(
        @Field("sectionid") sectionId: String,
        @Field("title") title: String,
        @Field("imageURL") imageUrl: String,
    ): ApiResult<ShortenUrlResponse, ErrorResponse>

    @GET("v1/curator/acceptContributorInvite/{uid}")
    suspend fun acceptContributorInvite(
        @Query("target") magazineTarget: String,
        @Query("inviteToken") inviteToken: String
    ): ApiResult<FlapResult, ErrorResponse>

    /**
     * Shares its path with updateBellStatus; only the HTTP method differs. The rawSections value
     * is one prebuilt string.
     */
    @DELETE("v1/bellnotifications/status/{uid}")
    suspend fun deleteBellStatus(@Query("rawSections") sections: String): ApiResult<FlapResult, ErrorResponse>

    /**
     * The boardIds value is a single query value, so combining several ids into it is up to the
     * caller.
     */
    @GET("v1/flipboard/boards/{uid}")
    suspend fun getBoards(@Query("boardIds") boardIds: String): ApiResult<BoardResponse, ErrorResponse>

    @POST("v1/bellnotifications/status/{uid}")
    suspend fun updateBellStatus(@Query("rawSections") sections: String): ApiResult<FlapResult, ErrorResponse>

    @POST("v1/social/verifyMastodonHost/{uid}")
    suspend fun verifyMastodonHost(@Query("host") hostName: String): ApiResult<FlapResult, ErrorResponse>

    /**
     * The isGlobal value is sent as the text true or false, and each social id becomes its own oid
     * pair.
     */
    @GET("v1/social/commentary/{uid}")
    suspend fun getCommentary(
        @Query("oid") socialIds: List<String>,

        @Query("global") isGlobal: Boolean
    ): ApiResult<ActivityItemsResponse, ErrorResponse>

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchCategoriesWithCount(
        @Query("q") searchQuery: String,
        @Query("aggregate_result_count") resultCount: Int?
    ): ApiResult<SearchCategoriesResult, ErrorResponse>

    @POST("v1/social/verifyPixelfedHost/{uid}")
    suspend fun verifyPixelfedHost(@Query("host") hostName: String): ApiResult<FlapResult, ErrorResponse>

    @POST("v1/flipboard/resendLastEmailConfirmation/{uid}")
    suspend fun resendEmailConfirmation(): ApiResult<FlapResult, ErrorResponse>

    /**
     * The leading slash makes this resolve from the host root, dropping any path in the base URL.
     * Each section id repeats the sections parameter.
     */
    @POST("/v1/users/boardFilter/{uid}")
    suspend fun getBoardFilters(@Query("sections") sectionIds: List<String>): ApiResult<RecommendedFiltersResult, ErrorResponse>

    /**
     * Unlike updateBoard, every field here is required, and addSection repeats once per subsection
     * id.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("ranking") ranking: String,
        @Field("addSection") subsectionIds: List<String>,
        @Field("filter") filter: JsonElement
    ): ApiResult<BoardResponse, ErrorResponse>

    /**
     * Also starts with a slash, so it resolves from the host root rather than under the base URL's
     * path.
     */
    @GET("/v1/flipboard/findOrAddRssFeed/{uid}")
    suspend fun findOrAddRssFeed(@Query("url") rssFeedUrl: String): ApiResult<RssResponse, ErrorResponse>


}
