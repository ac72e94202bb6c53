/*
 * Holds a request, its response and the time they were saved.
 */
package com.example.prototype.Service.JsonRPC

internal class Cache (val timestamp: Long, val request: JsonRPCRequest, val response: JsonRPCResponse)
