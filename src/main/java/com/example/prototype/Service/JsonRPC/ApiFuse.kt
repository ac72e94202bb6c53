package com.example.prototype.Service.JsonRPC

import java.util.Arrays
import java.util.HashMap

/**
 * Keyed by method name only, so each method keeps just its latest request and response.
 */
private val last = HashMap<String, Cache>()

private const val DELAY = 60 * 1000 // ms

fun testByFuse(request: JsonRPCRequest?): Pair<Boolean, JsonRPCResponse?> {
    // return if can proceed, except of the case of repeating API calls in short period of time
    if (request == null) return Pair(true, null)

    val cached = last[request.method]
    val now = System.currentTimeMillis()
    if (cached == null) return Pair(true, null)

    // Array contents are compared, not references; same params within 60 s reuse the cached
    // response.
    val canProceed = now - cached.timestamp >= DELAY || !Arrays.equals(cached.request.params, request.params)
    return Pair(canProceed, if (canProceed) null else cached.response)
}

fun saveByFuse(request: JsonRPCRequest?, response: JsonRPCResponse?) {
   if (request != null && response != null)
       last[request.method] = Cache(System.currentTimeMillis(), request, response)
}
