package results

enum class WebViewErrorCodes {
    DEFAULT,
}
