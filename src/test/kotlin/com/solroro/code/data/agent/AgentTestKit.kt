package com.solroro.code.data.agent

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/** Lets the main looper run (the view model posts there) until [cond] holds. */
fun idleUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Serves [body] for [path] on 127.0.0.1 and keeps every request body; returns the server. */
fun serve(path: String, bodies: MutableList<String> = CopyOnWriteArrayList(), type: String = "application/json", body: (String) -> String): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext(path) { ex ->
            val req = ex.requestBody.readBytes().toString(Charsets.UTF_8).also { bodies.add(it) }
            val out = body(req).toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

/**
 * Holds every Dispatchers.IO thread (as on a loaded device) until the returned gate is opened, so
 * work sent to IO in the meantime cannot finish before its caller suspends.
 */
fun holdIoThreads(): CountDownLatch {
    val busy = maxOf(64, Runtime.getRuntime().availableProcessors())
    val started = CountDownLatch(busy)
    val gate = CountDownLatch(1)
    repeat(busy) { CoroutineScope(Dispatchers.IO).launch { started.countDown(); gate.await() } }
    started.await()
    return gate
}
