/*
 * Gives the transport context type a second name in this package.
 */
package w1

typealias j_2 = transport.TransportContext
