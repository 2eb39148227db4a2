/*
 * Hosts an OAuth sign-in page in a WebView and leaves two decisions to subclasses: loadAuthPage,
 * which runs once the view and its WebViewClient are set up, and handleRedirect, which sees each
 * URL the page tries to navigate to while the fragment is added. The host activity drives the
 * toolbar and back button through the AuthHostListener callback. Subclasses end the flow with
 * finishOnUiThread and report problems with showError.
 */
package app.account.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.camera.BaseCameraFragment;
import host.AuthHostListener;
import app.log.Log2;
import app.ui.ViewUtils;
import app.util2.BundleUtils;
import app.util2.FragmentNav;
import com.feelmatic.trial.R;

public abstract class OAuthWebFragment extends BaseCameraFragment {

    private static final String TAG = "FragmentOAuth";

    protected WebView webView;
    protected View progressView;
    protected AuthHostListener callback;

    protected abstract void loadAuthPage();

    protected abstract boolean handleRedirect(String url);

    /**
     * Posts the back-stack pop to the UI thread so callers on other threads can use it;
     * getActivity must still return an activity when this is called.
     */
    protected void finishOnUiThread() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentNav.popBackStackIfAny(OAuthWebFragment.this);
            }
        });
    }

    /**
     * While the fragment is added the message is shown on the WebView; after detaching it is only
     * logged, so no view the fragment no longer owns is touched.
     */
    protected void showError(final String msg) {
        if (isAdded()) {
            ViewUtils.showMessage(webView, msg, false);
            Log2.debug(TAG, msg);
        } else {
            Log2.debug(TAG, "skipping showError " + msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is unchecked, so a host that does not implement AuthHostListener gets a
        // ClassCastException here.
        callback = (AuthHostListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onDestroy() {
        // Undoes the opaque toolbar set in onPageFinished.
        callback.setToolbarOpaque(false);
        callback.scheduleHideSystemUi();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.showBackButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);
        webView = (WebView) view.findViewById(R.id.web_view);
        // History is cleared before anything loads, so handleBackPressed only steps through pages
        // reached after loadAuthPage.
        webView.clearHistory();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String provider = BundleUtils.getString("provider", getArguments());
        // For one provider argument value the user agent is replaced; other providers keep the
        // WebView default.
        if ("google".equals(provider)) {
            webSettings.setUserAgentString("Mozilla/5.0 Google");
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page hides the spinner that onPageStarted showed and makes the
                // toolbar opaque.
                progressView.setVisibility(View.GONE);
                callback.setToolbarOpaque(true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log2.debug(TAG, "onPageStarted " + url);
                callback.showBackButton();
                progressView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log2.debug(TAG, "onReceivedHttpError " + request.getUrl() + " " + errorResponse.getStatusCode());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log2.debug(TAG, url);
                if (isAdded()) {
                    return handleRedirect(url);
                }
                return false;
            }

        });
        // Runs last so the first page load already goes through the client installed above.
        loadAuthPage();
    }

    @Override
    public boolean handleBackPressed() {
        // Back steps through web history first; false lets the caller handle it once no earlier
        // page remains.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

}
