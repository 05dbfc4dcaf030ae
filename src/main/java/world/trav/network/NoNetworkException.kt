/*
 * Thrown by the HTTP interceptor when no network is available.
 */
package world.trav.network

class NoNetworkException : Exception()
