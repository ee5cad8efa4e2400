// Stand-in for the Flutter engine's content wrapper: holds the built ContentInfo.
package io.flutter.embedding.engine

import android.view.ContentInfo

class i_2(@JvmField val a: ContentInfo)
