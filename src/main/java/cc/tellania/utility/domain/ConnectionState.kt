/*
 * Connection lifecycle states, from disconnected through scanning to ready or error.
 */
package cc.tellania.utility.domain

enum class ConnectionState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED, READY, ERROR }
