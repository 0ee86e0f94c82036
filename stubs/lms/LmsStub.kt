/*
 * Stand-in for the LMS server, which can't be had here: a small HTTP server on 127.0.0.1 for runs and tests of
 * this part. Its state lives in memory, seeded from lms.json beside it; it knows each user by the token that
 * sign-in leaves, refuses calls without a known one, and serves the attachment calls of LmsApi from that state.
 */
package com.dratelin.lms

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class LmsStub : AutoCloseable {
    val state: JsonObject = JsonParser.parseString(javaClass.getResource("/lms.json")!!.readText()).asJsonObject
    val calls = CopyOnWriteArrayList<String>()

    /** What each user did to each attachment, as "like/u1/a1", "understand/…" and "read/…". */
    val marks = mutableSetOf<String>()
    val progress = mutableMapOf<String, String>()
    private val answers = mutableMapOf<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        calls += "${exchange.requestMethod} $path"
        val user = state["users"].asJsonObject[exchange.requestHeaders.getFirst("Authtoken").orEmpty()]?.asJsonObject
            ?: return reply(exchange, 401, null, "Unknown token")
        if (path.startsWith("/files/")) {
            val content = state["files"].asJsonObject[path.removePrefix("/files/")]?.asString?.toByteArray()
                ?: return reply(exchange, 404, null, "No such file")
            exchange.sendResponseHeaders(200, content.size.toLong())
            return exchange.responseBody.write(content)
        }
        val (_, _, id, action) = "$path//".split("/")
        val attachment = state["attachments"].asJsonObject[id]?.asJsonObject
            ?: return reply(exchange, 404, null, "No such attachment")
        val key = "${user["id"].asString}/$id"
        val body = URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8")
        val comments = state["comments"].asJsonObject.run { get(id)?.asJsonArray ?: JsonArray().also { add(id, it) } }
        val questions = state["questions"].asJsonObject[id]?.asJsonArray ?: JsonArray()
        val data: JsonElement? = when ("${exchange.requestMethod} $action") {
            "GET " -> return reply(exchange, 200, view(attachment, key), attachment["message"]?.asString)
            "GET stream" -> JsonObject().apply { add("url", attachment["streamUrl"]) }
            "GET comments" -> comments(comments)
            "POST comments" -> comments(comments.apply {
                add(JsonObject().apply {
                    addProperty("userName", user["name"].asString)
                    addProperty("text", body.substringAfter("text="))
                })
            })
            "POST like", "POST understand" -> view(attachment, key.also { if (!marks.add("$action/$it")) marks.remove("$action/$it") })
            "POST read" -> view(attachment, key.also { marks.add("read/$it") })
            "POST progress" -> null.also { progress[key] = body.substringAfter("seconds=") }
            "GET questions" -> JsonObject().apply { add("questions", questions.deepCopy().onEach { it.asJsonObject.remove("answer") }) }
            "POST answers" -> null.also { answers[key] = JsonParser.parseString(body).asJsonObject }
            "GET grade" -> JsonObject().apply {
                val right = questions.count { answers[key]?.get(it.asJsonObject["id"].asString) == it.asJsonObject["answer"] }
                addProperty("displayMark", "$right/${questions.size()}")
            }
            else -> return reply(exchange, 404, null, "No such call")
        }
        reply(exchange, 200, data, null)
    }

    private fun view(attachment: JsonObject, key: String) = attachment.deepCopy().apply {
        addProperty("liked", "like/$key" in marks)
        addProperty("understood", "understand/$key" in marks)
        addProperty("read", "read/$key" in marks)
    }

    private fun comments(comments: JsonArray) = JsonObject().apply {
        addProperty("count", comments.size())
        add("comments", comments)
    }

    private fun reply(exchange: HttpExchange, status: Int, data: JsonElement?, message: String?) {
        val answer = JsonObject().apply {
            addProperty("success", status == 200)
            addProperty("message", message)
            add("data", data)
        }.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, answer.size.toLong())
        exchange.responseBody.write(answer)
    }
}
