/*
 * An Exception subclass that carries only a message string.
 */
package dev.ralvilin.lockedin

class BadOutput(msg: String) : Exception(msg)
