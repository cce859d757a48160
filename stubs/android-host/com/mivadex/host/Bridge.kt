/*
 * Stand-in for React Native's bridge on the JS side: turns JSON into the maps and arrays a module
 * receives, calls a @ReactMethod by name as React Native would (supplying the Promise or Callback),
 * and turns what the module hands back (resolved values, rejections, callbacks, events) into JSON.
 */
package com.mivadex.host

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object Bridge {
  /** How a call settled: "resolve", "reject" or "callback", with the JSON that JS receives. */
  class Settled(val kind: String, val value: Any?, val code: String? = null, val message: String? = null) {
    override fun toString() = if (kind == "reject") "reject $code $message" else "$kind ${json(value)}"
  }

  /** The Promise and Callback that the bridge supplies; the first settlement wins. */
  class Call : Promise, Callback {
    @Volatile var settled: Settled? = null
      private set

    private fun settle(value: Settled) = synchronized(this) { if (settled == null) settled = value }

    override fun resolve(value: Any?) = settle(Settled("resolve", value))
    override fun reject(code: String?, message: String?) = settle(Settled("reject", null, code, message))
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    override fun invoke(vararg args: Any?) = settle(Settled("callback", if (args.size == 1) args[0] else args.toList()))
  }

  /** Calls module.method with JSON arguments; returns the Call when the method takes a Promise or Callback. */
  fun invoke(module: NativeModule, method: String, jsonArguments: String): Call? {
    val target = module.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: throw IllegalArgumentException("${module.name} has no method $method")
    val values = JSONArray("[$jsonArguments]")
    var call: Call? = null
    var next = 0
    val arguments = target.parameterTypes.map { type ->
      when (type) {
        Promise::class.java, Callback::class.java -> (call ?: Call().also { call = it })
        else -> {
          val value = fromJson(values.opt(next++))
          when (type) {
            Int::class.javaPrimitiveType -> (value as Number).toInt()
            Double::class.javaPrimitiveType -> (value as Number).toDouble()
            Boolean::class.javaPrimitiveType -> value as Boolean
            else -> value
          }
        }
      }
    }
    target.invoke(module, *arguments.toTypedArray())
    return call
  }

  fun fromJson(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> JavaOnlyMap().apply { value.keys().forEach { put(it, fromJson(value.get(it))) } }
    is JSONArray -> JavaOnlyArray().apply { for (i in 0 until value.length()) add(fromJson(value.get(i))) }
    is Number -> value.toDouble()
    else -> value
  }

  fun parse(json: String): Any? = fromJson(JSONTokener(json).nextValue())

  fun json(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value).replace("\\/", "/")
    is Double, is Float -> (value as Number).toDouble().let { if (it == Math.floor(it) && !it.isInfinite()) it.toLong().toString() else it.toString() }
    is Number, is Boolean -> value.toString()
    is JavaOnlyMap -> value.entries().entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key)}:${json(it.value)}" }
    is JavaOnlyArray -> value.entries().joinToString(",", "[", "]") { json(it) }
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
    is Collection<*> -> value.joinToString(",", "[", "]") { json(it) }
    else -> JSONObject.quote(value.toString())
  }
}
