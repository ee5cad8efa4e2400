// Stand-in for the VPN core's libbox network interface types.
package com.vpnapp.zenshield.libbox

open class NetworkInterface

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}
