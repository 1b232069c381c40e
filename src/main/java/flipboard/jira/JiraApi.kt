/*
 * Retrofit declarations for the Jira REST endpoints: reading one issue, searching users, fetching
 * section data by full URL, creating an issue and attaching diagnostic files to it. Reads are
 * suspend functions, while create, search and upload return RxJava types, so callers use both
 * coroutines and Rx. Relative paths resolve against the base URL that JiraClient sets.
 */
package flipboard.jira

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import okhttp3.RequestBody
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal interface JiraApi {
    /**
     * The path adds the FL- prefix itself, so callers pass only the rest of the key, e.g. "123"
     * requests issue/FL-123.
     */
    @GET("issue/FL-{issueKey}")
    suspend fun getIssue(@Path("issueKey") issueKey: String): Issue

    /**
     * The empty username parameter is fixed in the path and is sent with every query.
     */
    @GET("user/search?username=")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    @GET
    suspend fun fetchSelectedSection(@Url url: String): SelectedSection

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /**
     * Each part name closes its quoted name early to add a filename to the part's
     * Content-Disposition. That filename comes from the annotation, not the parameter name.
     * Retrofit leaves out parts whose value is null, so any subset of files may be uploaded.
     * Jira's attachment endpoint expects the X-Atlassian-Token header.
     */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("issue/{issueIdOrKey}/attachments")
    fun uploadAttachments(@Path("issueIdOrKey") key: String,
                          @Part("file\"; filename=\"history.json") flapConfig: RequestBody?,
                          @Part("file\"; filename=\"selectedSection.json") sectionInfo: RequestBody?,
                          @Part("file\"; filename=\"itemsOnPage.json") itemOnLatestPage: RequestBody?,
                          @Part("file\"; filename=\"userState.json") userSetShownMap: RequestBody?,
                          @Part("file\"; filename=\"appSharedPrefs.json") defaultPrefs: RequestBody?,
                          @Part("file\"; filename=\"userSharedPrefs.json") vpConfig: RequestBody?,
                          @Part("file\"; filename=\"favorites.json") diagnoticInfo: RequestBody?,
                          @Part("file\"; filename=\"apiRequests.json") networkRequestLog: RequestBody?,
                          @Part("file\"; filename=\"adRequests.json") adNetworkRequestLog: RequestBody?,
                          @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody?,
                          @Part("file\"; filename=\"experiments.txt") abTests: RequestBody?,
                          @Part("file\"; filename=\"networkInfo.json") connectivityInformation: RequestBody?,
                          @Part("file\"; filename=\"config.json") tunnelInformation: RequestBody?,
                          @Part("file\"; filename=\"logcat.txt") tunnelLogs: RequestBody?): Completable
}
