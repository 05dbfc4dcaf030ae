/*
 * An exception type that carries no message or cause, so only its type tells it apart.
 */
package world.trav.util

class NoCacheException : Exception()
