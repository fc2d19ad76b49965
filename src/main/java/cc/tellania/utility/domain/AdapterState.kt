/*
 * The four adapter states: ready, disabled, unavailable or unauthorized.
 */
package cc.tellania.utility.domain

enum class AdapterState { READY, DISABLED, UNAVAILABLE, UNAUTHORIZED }
