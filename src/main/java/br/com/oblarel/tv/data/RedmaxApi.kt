package br.com.oblarel.tv.data

import br.com.oblarel.tv.BuildConfig
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's backend, under /api/public/ at BuildConfig.API_BASE_URL.
 */
interface RedmaxApi {
    @GET("api/public/config") suspend fun config(): PublicConfig
    @GET("api/public/featured") suspend fun featured(): List<FeaturedContent>
    @POST("api/public/login") suspend fun login(@Body body: LoginRequest): LoginResponse
    @POST("api/public/qr-login/start") suspend fun qrLoginStart(@Body body: QrLoginStartRequest): QrLoginStartResponse
    @POST("api/public/qr-login/status") suspend fun qrLoginStatus(@Body body: QrLoginStatusRequest): QrLoginStatusResponse
    @POST("api/public/app/heartbeat") suspend fun heartbeat(@Body body: AppHeartbeatRequest): AppHeartbeatResponse
    @POST("api/public/xtream/live-categories") suspend fun liveCategories(@Body body: XtreamRequest): List<Category>
    @POST("api/public/xtream/movie-categories") suspend fun movieCategories(@Body body: XtreamRequest): List<Category>
    @POST("api/public/xtream/series-categories") suspend fun seriesCategories(@Body body: XtreamRequest): List<Category>
    @POST("api/public/xtream/live-streams") suspend fun liveStreams(@Body body: XtreamRequest): List<MediaItemDto>
    @POST("api/public/xtream/movies") suspend fun movies(@Body body: XtreamRequest): List<MediaItemDto>
    @POST("api/public/xtream/series") suspend fun series(@Body body: XtreamRequest): List<MediaItemDto>
    @POST("api/public/xtream/series-info") suspend fun seriesInfo(@Body body: SeriesInfoRequest): SeriesInfo
    @POST("api/public/xtream/epg") suspend fun epg(@Body body: EpgRequest): EpgResponse
    @GET("api/public/tmdb/movie") suspend fun movieInfo(@Query("title") title: String): TmdbInfo
    @GET("api/public/tmdb/series") suspend fun seriesTmdbInfo(@Query("title") title: String): TmdbInfo

    companion object {
        fun create(): RedmaxApi = Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(RedmaxApi::class.java)
    }
}
