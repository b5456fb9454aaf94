package br.com.oblarel.tv

import android.os.Looper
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
    val handlers = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val handler = handlers[request.requestUrl!!.encodedPath]
                return handler?.invoke(request) ?: MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            }
        }
        server.start()
        System.setProperty("api.base.url", server.url("/").toString())
    }

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun reset() {
        handlers.clear()
        requests.clear()
    }

    fun json(path: String, body: String, code: Int = 200) {
        handlers["/api/public/$path"] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    fun bodiesOf(path: String): List<String> =
        requests.filter { it.requestUrl!!.encodedPath == "/api/public/$path" }.map { it.body.clone().readUtf8() }
}

fun startApp(): MainActivity {
    TestApi.url
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper, as the device would, until the condition holds. */
fun pumpUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    assertTrue("condition not reached in $timeoutMs ms", condition())
}
