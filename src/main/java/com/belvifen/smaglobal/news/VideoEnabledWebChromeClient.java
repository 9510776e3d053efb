package com.belvifen.smaglobal.news;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient that shows HTML5 fullscreen video. When the page asks for fullscreen, the video
 * view goes into videoLayout, which is shown while nonVideoLayout (holding the WebView) is hidden;
 * leaving fullscreen swaps them back. Each swap is reported to the ToggledFullscreenCallback.
 * Not final: callers subclass it to follow the page's progress.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mnonVideoLayout;
    private final ViewGroup mvideoLayout;
    private final View mloadingView;

    /** The fullscreen video view, null when no video is fullscreen. */
    private View mvideoView;
    private CustomViewCallback mvideoViewCallback;
    private ToggledFullscreenCallback mtoggledFullscreenCallback;

    /**
     * @param nonVideoLayout layout holding the WebView, hidden during fullscreen video
     * @param videoLayout    empty layout that receives the video view in fullscreen
     * @param loadingView    view shown while a video loads
     * @param webView        the WebView this client is set on
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        mnonVideoLayout = nonVideoLayout;
        mvideoLayout = videoLayout;
        mloadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mtoggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one video can be fullscreen; a second request is refused at once.
        if (mvideoView != null) {
            callback.onCustomViewHidden();
            return;
        }

        mvideoView = view;
        mvideoViewCallback = callback;

        mnonVideoLayout.setVisibility(View.INVISIBLE);
        mvideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mvideoLayout.setVisibility(View.VISIBLE);

        if (mtoggledFullscreenCallback != null) {
            mtoggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Called by the WebView when the page or the video controls leave fullscreen.
        hideVideoView();
    }

    @Override
    public View getVideoLoadingProgressView() {
        mloadingView.setVisibility(View.VISIBLE);
        return mloadingView;
    }

    /**
     * Leaves fullscreen video if it is showing.
     *
     * @return true when a video was fullscreen (the back press is used up), false otherwise
     */
    public boolean onBackPressed() {
        if (mvideoView == null) {
            return false;
        }

        // Tells the WebView the custom view is gone, then swaps the layouts back.
        CustomViewCallback callback = mvideoViewCallback;
        hideVideoView();
        callback.onCustomViewHidden();
        return true;
    }

    private void hideVideoView() {
        if (mvideoView == null) {
            return;
        }

        mvideoLayout.setVisibility(View.INVISIBLE);
        mvideoLayout.removeView(mvideoView);
        mnonVideoLayout.setVisibility(View.VISIBLE);

        mvideoView = null;
        mvideoViewCallback = null;

        if (mtoggledFullscreenCallback != null) {
            mtoggledFullscreenCallback.toggledFullscreen(false);
        }
    }
}
