/*
 * Provides the fake backend and the helpers shared by the tests. TestApi runs a MockWebServer
 * whose dispatcher records every request and answers from handlers keyed by path. catalog fills
 * those handlers with a small, consistent data set, and reset empties them between tests. startApp
 * builds MainActivity, waits for loading to end and optionally logs in. pumpUntil runs the main
 * looper in small virtual and real steps until a condition holds, so both queued UI work and
 * network threads advance.
 */
package br.com.oblarel.tv

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The API inside the tests: canned answers by path; a path with none drops the connection, as a
 * server that is down. Its address is set before the app first reads api.base.url.
 */
object TestApi {
    /**
     * Keyed by encoded path, such as /api/public/config. Tests replace or clear entries while the
     * server dispatches on its own thread, hence the concurrent map.
     */
    val handlers = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * Every request that reached the server, in arrival order, including ones with no handler.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The lookup ignores the query string, so one handler serves /api/public/stream
                // for every url parameter.
                val handler = handlers[request.requestUrl!!.encodedPath]
                return handler?.invoke(request) ?: MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            }
        }
        server.start()
        // Set only after start, since server.url needs the bound port.
        System.setProperty("api.base.url", server.url("/").toString())
    }

    /**
     * Trailing slash removed so that callers can write url + "/path".
     */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /**
     * Also drops the view-model factory that lifecycle keeps in a static field: it holds the first
     * test's Application, whose saved session and lists would reach the later tests' view models.
     */
    fun reset() {
        handlers.clear()
        requests.clear()
        // The field is private, so it is nulled through reflection.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun json(path: String, body: String) {
        // Answers every request on that path with status 200 and the given body.
        handlers["/api/public/$path"] = { MockResponse().setBody(body) }
    }

    /** A small catalog for user ana/1234: each Xtream call checks the password and filters by category. */
    fun catalog() {
        // The DNS points back at this server, so the stream addresses the app builds lead here.
        json("config", """{"app":{"name":"Teste"},"dns":[{"id":1,"url":"$url"}]}""")
        json("featured", """[{"title":"Ação Final","content_type":"movie","stream_id":"201"},{"title":"Canal 1","content_type":"live","stream_id":"101"},
            {"title":"Família em Ação","content_type":"series","stream_id":"301"},{"title":"Esportes","content_type":"live","category_id":"2"}]""")
        json("app/heartbeat", """{"success":true}""")
        // Only the password is checked, so any user name logs in with 1234; any other password
        // gets 401.
        handlers["/api/public/login"] = { request ->
            if (request.field("password") != "1234") MockResponse().setResponseCode(401).setBody("""{"success":false}""")
            else MockResponse().setBody("""{"success":true,"dns":{"id":1,"url":"$url"},"xtream":{"user_info":{"status":"Active","exp_date":"1830297600","active_cons":"0","max_connections":"2"}}}""")
        }
        listing("live", """[{"category_id":"1","category_name":"Noticias"},{"category_id":"2","category_name":"Esportes"}]""",
            """[{"stream_id":101,"name":"Canal 1","category_id":"1"},{"stream_id":102,"name":"Canal 2","category_id":"1"},
            {"stream_id":103,"name":"Canal 3","category_id":"1"},{"stream_id":104,"name":"Futebol em Ação","category_id":"2"}]""")
        listing("movie", """[{"category_id":"10","category_name":"Filmes"}]""",
            """[{"stream_id":201,"name":"Ação Final","category_id":"10","container_extension":"avi"},{"stream_id":202,"name":"Drama","category_id":"10"}]""")
        listing("series", """[{"category_id":"20","category_name":"Series"}]""", """[{"series_id":301,"name":"Família em Ação","category_id":"20"}]""")
        // Episode ids come as a string in one season and as a number in the other.
        json("xtream/series-info", """{"episodes":{"1":[{"id":"3011","title":"Piloto","episode_num":1,"container_extension":"mkv"}],"2":[{"id":3021,"title":"Volta"}]}}""")
        json("xtream/epg", """{"success":true,"epg":[{"title":"Jornal","start":"08:00"},{"title":"Tempo","start":"09:00"},{"title":"Debate","start":"10:00"}]}""")
        // Echoes the title query parameter as the title; only the overview differs between movie
        // and series.
        handlers["/api/public/tmdb/movie"] = { MockResponse().setBody("""{"title":"${it.requestUrl!!.queryParameter("title")}","overview":"Filme"}""") }
        handlers["/api/public/tmdb/series"] = { MockResponse().setBody("""{"title":"${it.requestUrl!!.queryParameter("title")}","overview":"Serie"}""") }
    }

    private fun listing(kind: String, categories: String, items: String) {
        json("xtream/$kind-categories", categories)
        // getValue throws for a kind outside these three.
        val path = mapOf("live" to "live-streams", "movie" to "movies", "series" to "series").getValue(kind)
        handlers["/api/public/xtream/$path"] = { request ->
            val category = request.field("category_id")
            val all = Json.parseToJsonElement(items).jsonArray.filter { category == null || it.jsonObject["category_id"]?.jsonPrimitive?.content == category }
            if (request.field("password") != "1234") MockResponse().setResponseCode(401) else MockResponse().setBody(JsonArray(all).toString())
        }
    }

    private fun RecordedRequest.field(name: String): String? =
        Json.parseToJsonElement(body.clone().readUtf8()).jsonObject[name]?.jsonPrimitive?.contentOrNull

    fun bodiesOf(path: String): List<String> =
        requests.filter { it.requestUrl!!.encodedPath == "/api/public/$path" }.map { it.body.clone().readUtf8() }
}

/** Starts the app and waits until it has loaded; with [user], logs in first. */
fun startApp(user: String? = null): MainActivity {
    // Touching TestApi forces its init, which starts the server and sets api.base.url before the
    // activity can read it.
    TestApi.url
    // setup moves the activity through create, start and resume.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val model = activity.viewModel
    // Loading must end before login, which always uses the catalog's password 1234.
    pumpUntil { !model.state.value.loading }
    if (user != null) {
        model.login(user, "1234")
        pumpUntil { model.state.value.session != null }
    }
    return activity
}

/**
 * A snapshot of the current state, to be read again after each action.
 */
val MainActivity.state get() = viewModel.state.value

/** Lets [seconds] of the app's clock pass, running what falls due. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Runs the main looper, as the device would, until the condition holds. */
fun pumpUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    // Each pass advances the looper's clock by 10 ms, running what falls due, then sleeps 10 ms of
    // real time so network threads can answer.
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    // Evaluates the condition once more, so a condition met right at the deadline still passes;
    // otherwise the test fails with the timeout message.
    assertTrue("condition not reached in $timeoutMs ms", condition())
}
