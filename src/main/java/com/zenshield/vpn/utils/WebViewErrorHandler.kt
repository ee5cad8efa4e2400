/*
 * Keeps a MethodChannel.Result, the handle for answering one Flutter method call.
 */
package com.zenshield.vpn.utils

import io.flutter.plugin.common.MethodChannel

class WebViewErrorHandler(@JvmField val result: MethodChannel.Result)
