/*
 * A protocol error that any catch of IllegalArgumentException also intercepts.
 */
package cc.tellania.utility.domain

class ProtocolException(message: String) : IllegalArgumentException(message)
