/*
 * Declares a single-method check deciding whether an item of type T matches.
 */
package com.example.prototype.Service.Utils

interface Predicate<T> {
    fun test(item: T) : Boolean
}
