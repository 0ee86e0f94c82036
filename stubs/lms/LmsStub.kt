/*
 * Stand-in for the LMS server, which can't be had here: a small HTTP server on 127.0.0.1 for runs and tests of
 * this part. Its state lives in memory, seeded from lms.json beside it; it knows each user by the token that
 * sign-in leaves, refuses calls without a known one, and serves the attachment calls of LmsApi from that state.
 */
package com.dratelin.lms

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class LmsStub : AutoCloseable {
    val state: JsonObject = JsonParser.parseString(javaClass.getResource("/lms.json")!!.readText()).asJsonObject
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val liked = mutableSetOf<String>()
    val understood = mutableSetOf<String>()
    val read = mutableSetOf<String>()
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
        val body = exchange.requestBody.readBytes().decodeToString()
        val data: JsonElement = when ("${exchange.requestMethod} $action") {
            "GET " -> return reply(exchange, 200, view(attachment, key), attachment["message"]?.asString)
            "GET stream" -> JsonObject().apply { add("url", attachment["streamUrl"]) }
            "GET comments" -> comments(id)
            "POST comments" -> {
                val text = URLDecoder.decode(body.substringAfter("text="), "UTF-8")
                val comments = state["comments"].asJsonObject
                if (!comments.has(id)) comments.add(id, JsonParser.parseString("[]"))
                comments[id].asJsonArray.add(JsonObject().apply {
                    addProperty("userName", user["name"].asString)
                    addProperty("text", text)
                })
                comments(id)
            }
            "POST like" -> view(attachment, key.also { if (!liked.add(it)) liked.remove(it) })
            "POST understand" -> view(attachment, key.also { if (!understood.add(it)) understood.remove(it) })
            "POST read" -> view(attachment, key.also { read.add(it) })
            "POST progress" -> JsonNull.INSTANCE.also { progress[key] = body.substringAfter("seconds=") }
            "GET questions" -> JsonObject().apply {
                add("questions", questions(id).deepCopy().onEach { it.asJsonObject.remove("answer") })
            }
            "POST answers" -> JsonNull.INSTANCE.also { answers[key] = JsonParser.parseString(body).asJsonObject }
            "GET grade" -> JsonObject().apply {
                val questions = questions(id)
                val right = questions.count { answers[key]?.get(it.asJsonObject["id"].asString) == it.asJsonObject["answer"] }
                addProperty("displayMark", "$right/${questions.size()}")
            }
            else -> return reply(exchange, 404, null, "No such call")
        }
        reply(exchange, 200, data, null)
    }

    private fun view(attachment: JsonObject, key: String) = attachment.deepCopy().apply {
        addProperty("liked", key in liked)
        addProperty("understood", key in understood)
        addProperty("read", key in read)
    }

    private fun comments(id: String) = JsonObject().apply {
        val comments = state["comments"].asJsonObject[id]?.asJsonArray
        addProperty("count", comments?.size() ?: 0)
        add("comments", comments)
    }

    private fun questions(id: String) = state["questions"].asJsonObject[id]?.asJsonArray ?: JsonParser.parseString("[]").asJsonArray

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
