package com.example.musicplayerapp

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: serves stubs/music on a free loopback port, points music.base.url at it and records
 * the paths asked for. Each request waits for [gate], so a test can see what shows before the answer.
 */
class StubServer(private val gate: CountDownLatch = CountDownLatch(0)) : AutoCloseable {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            gate.await()
            val file = File("stubs/music" + exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        // A thread per request, so one held at the gate does not hold back the others.
        executor = Executors.newCachedThreadPool()
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        System.setProperty("music.base.url", url)
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("music.base.url")
    }
}

/** Runs the main looper until [done] holds, while background threads do their part. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts the app and waits until the song list has come from the server. */
fun launchAndLoad(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    return activity
}

/** The rows the list shows, as "title / artist". */
fun rows(list: RecyclerView): List<String> {
    list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 10000)
    return (0 until list.childCount).map { list.getChildAt(it) }.map {
        "${it.findViewById<TextView>(R.id.song_title).text} / ${it.findViewById<TextView>(R.id.song_artist).text}"
    }
}
