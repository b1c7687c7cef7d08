/*
 * Hosts a single room page in a WebView and lets the main frame load only that exact URL, which is
 * built from the origin and an optional private call id. Load results reach the caller through
 * onReady and onFailure. Camera and microphone requests from the page are checked against the
 * origin and current URL, then queued and handled one at a time. If Android permissions are
 * missing, the queue pauses until the caller calls onPermissionsResult. The expected order is
 * construct, open, forward every permission result, then release; after release, callbacks are
 * silenced and pending requests are denied.
 */
package net.garverix.meet

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

@SuppressLint("SetJavaScriptEnabled")
internal class RoomView(
    context: Context, origin: String, private val requestPermissions: (Array<String>) -> Unit,
    onReady: () -> Unit, onFailure: (Int?) -> Unit,
    privateCall: String? = null,
) : WebView(context) {
    /**
     * Example: with origin O and no privateCall this is "O/android/room?join_video=1"; with
     * privateCall "abc" it is "O/android/call/abc". Navigation, page commit and permission checks
     * compare this exact string, so any different form of the URL counts as foreign.
     */
    private val roomUrl = "$origin${if (privateCall == null) {
        "/android/room?join_video=1"
    } else {
        "/android/call/$privateCall"
    }}"
    /**
     * Parsed once so that permission request origins can be compared by scheme and encoded
     * authority only.
     */
    private val trustedOrigin = Uri.parse(origin)
    /**
     * Pending page requests in arrival order; only the head is handled once the previous one
     * finishes.
     */
    private val requests = ArrayDeque<PermissionRequest>()
    /**
     * The request waiting on the system permission dialog, or null if it was canceled meanwhile.
     */
    private var activeRequest: PermissionRequest? = null
    /**
     * While true, processRequests does nothing, so at most one Android permission request is in
     * flight.
     */
    private var awaitingPermissions = false
    /**
     * Set first in release so that late WebView callbacks neither report failures nor queue
     * requests.
     */
    private var released = false
    /**
     * Only these two resources are ever granted, and a request with any other resource is denied
     * whole. That also keeps getValue from throwing later.
     */
    private val permissions = mapOf(
        PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
    )

    init {
        setBackgroundColor(context.getColor(R.color.background))
        with(settings) {
            javaScriptEnabled = true; allowFileAccess = false; allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Lets call media play without a tap.
            mediaPlaybackRequiresUserGesture = false
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        webViewClient = object : WebViewClient() {
            // Only the room page itself may load in the main frame; anything else is blocked.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val allowed = req.url.toString() == roomUrl
                // Failure is reported only for main-frame navigation; subframe navigations are
                // cancelled silently.
                if (!allowed && !released && req.isForMainFrame) onFailure(null)
                // Returning true cancels: an allowed main-frame load returns false and proceeds,
                // while every subframe navigation reaching here returns true.
                return !allowed || !req.isForMainFrame
            }
            // Readiness fires only when the committed URL is exactly roomUrl.
            override fun onPageCommitVisible(view: WebView, url: String) { if (!released && url == roomUrl) onReady() }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
                if (!released && req.isForMainFrame) onFailure(null)
            }
            override fun onReceivedHttpError(view: WebView, req: WebResourceRequest, response: WebResourceResponse) {
                // Only HTTP errors pass a status code; network errors and renderer loss pass null.
                if (!released && req.isForMainFrame) onFailure(response.statusCode)
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (!released) onFailure(null)
                // True tells WebView the loss was handled so the app is not killed; this view can
                // then only be released.
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                val origin = request.origin
                // url is the page currently shown, so requests arriving after the page changed are
                // denied.
                if (released || origin.scheme != trustedOrigin.scheme || origin.encodedAuthority != trustedOrigin.encodedAuthority || url != roomUrl) {
                    request.deny(); return
                }
                if (request.resources.any { it !in permissions }) { request.deny(); return }
                requests.addLast(request)
                processRequests()
            }
            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                requests.remove(request)
                // awaitingPermissions stays true here, so the queue resumes only in
                // onPermissionsResult.
                if (activeRequest == request) activeRequest = null
            }
        }
    }

    fun open() = loadUrl(roomUrl)

    private fun processRequests() {
        // Requests whose permissions are already held are granted at once. The loop stops at the
        // first one that needs the dialog; for example, audio plus video with only RECORD_AUDIO
        // held asks for CAMERA alone and returns.
        while (!awaitingPermissions) {
            val next = requests.removeFirstOrNull() ?: return
            // distinct keeps a permission from being asked for twice.
            val needed = next.resources.map { permissions.getValue(it) }.distinct().filterNot(::isGranted)
            if (needed.isEmpty()) {
                next.grant(next.resources)
            } else {
                activeRequest = next; awaitingPermissions = true
                requestPermissions(needed.toTypedArray()); return
            }
        }
    }

    fun onPermissionsResult() {
        activeRequest?.let { request ->
            val granted = request.resources.filter { isGranted(permissions.getValue(it)) }.toTypedArray()
            if (granted.isEmpty()) request.deny() else request.grant(granted)
        }
        // Runs even when the active request was canceled, so the paused queue always moves on.
        activeRequest = null; awaitingPermissions = false; processRequests()
    }

    private fun isGranted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun release() {
        released = true
        // Denies every outstanding request so the page is not left waiting, before the view is
        // destroyed.
        activeRequest?.deny(); activeRequest = null
        requests.forEach(PermissionRequest::deny); requests.clear()
        destroy()
    }
}
