/*
 * Builds a WebView that shows the ad's post-roll HTML and places it over the ad when asked. The
 * constructor adds a transparent full-size overlay to videoBaseView and loads the HTML into a
 * hidden WebView. Before loading, placeholders in the HTML are filled with inline base64 data
 * URLs, a redirect beacon URL and a sentinel back URL. show() later sizes the WebView, attaches it
 * and animates it in. Every link the page opens is caught: the back URL closes an interstitial,
 * and any other URL counts as a tap.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.Map;

class HTMLPromptView extends AdPromptView {
  private static final String TAG = HTMLPromptView.class.toString();
  /**
   * Substituted for {{back-url}}; a navigation to exactly this string is read as a close request
   * rather than a tap.
   */
  private static final String BACK_URL = "http://back.url/";
  private final RelativeLayout blackOutView;
  private final WebView webView;
  private final ViewCollection viewCollection;
  private final Ad ad;
  private final String slotId;
  private final AdApi adApi;

  HTMLPromptView(Context ctx, String slotId, final Ad ad,
      ViewCollection viewCollection, AdApi adApi) {
    this.slotId = slotId;
    this.ad = ad;
    this.viewCollection = viewCollection;
    this.adApi = adApi;

    this.webView = new WebView(ctx);
    blackOutView = new RelativeLayout(ctx);
    // The overlay is added here with a transparent background, so show() only recolors it and
    // brings it to the front for interstitials.
    viewCollection.videoBaseView.addView(blackOutView);
    blackOutView.setLayoutParams(new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.MATCH_PARENT));
    blackOutView.setBackgroundColor(Color.TRANSPARENT);

    // Loading starts in the constructor while the WebView is GONE, so the content can render
    // before show() is called.
    loadHTML();
  }

  @Override
  public void show() {
    if (ad.type == AdType.INTERSTITIAL) {
      blackOutView.setBackgroundColor(ViewAdapter.COLOR_MASK);
      viewCollection.videoBaseView.bringChildToFront(blackOutView);
    }
    
    // Maps the design size to screen pixels by the ratio of ad.widthPx to the design width,
    // multiplying first to keep integer precision; e.g. html width 300, design width 600, widthPx
    // 1080 gives 300*1080/600 = 540.
    int width = ad.config.post.html.width * ad.widthPx / ad.size.getWidth();
    int height = ad.config.post.html.height * ad.heightPx / ad.size.getHeight();
    
    FrameLayout.LayoutParams webViewParams =
      new FrameLayout.LayoutParams(width, height);
    webViewParams.gravity = Gravity.CENTER;
    webView.setVisibility(View.VISIBLE);
  
    // && binds tighter than ||, so this reads RECTANGLE or (INTERSTITIAL with a pop config); other
    // interstitials go to adRootView with a scale effect, and any other ad type is never attached.
    if (ad.type == AdType.RECTANGLE ||
        ad.type == AdType.INTERSTITIAL && ad.config != null && ad.config.pop != null) {
      viewCollection.videoBaseView.addView(webView, webViewParams);
      webView.startAnimation(ViewAdapter.fadeInEffect(300));
    } else if (ad.type == AdType.INTERSTITIAL) {
      viewCollection.adRootView.addView(webView, webViewParams);
      webView.startAnimation(ViewAdapter.scaleEffect(200));
    }
  }
  
  private void loadHTML() {
    AdConfig.HTMLPrompt html = ad.config.post.html;
    StringBuffer sb = new StringBuffer();
    sb.append("<html><head>");
    sb.append("<meta charset='utf-8' />");
    // The viewport is fixed to the design width; with wide viewport and overview mode on, the page
    // is scaled to fit the pixel size chosen in show().
    sb.append(String.format("<meta name='viewport' content='width=%dpx' />", html.width));
    sb.append("</head><body style='margin:0;padding:0'>");
    sb.append(replaceMacros(html.html));
    sb.append("</body></html>");
    String htmlString = sb.toString();

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSupportZoom(false);
    webView.setBackgroundColor(Color.WHITE);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setVerticalScrollbarOverlay(true);
    // Stays hidden until show() sets it VISIBLE.
    webView.setVisibility(View.GONE);
    // setLayerType exists only from Honeycomb (API 11), hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.equals(BACK_URL)) {
          if (ad.type == AdType.INTERSTITIAL) viewCollection.adDialog.close();
        } else {
          if (ad.type == AdType.INTERSTITIAL) {
            viewCollection.adDialog.tap();
          } else if (ad.type == AdType.RECTANGLE) {
            viewCollection.fiveAdRectangle.tap();
          }
        }
        return true;
      }
    });
    // The base URL is empty; images and shared resources arrive inlined as data URLs from
    // replaceMacros.
    webView.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");
  }

  /**
   * Replaces {{image}} only when ad.image exists, then {{install-url}}, {{back-url}} and one
   * {{resource:ID}} per shared resource. Placeholders with no match stay as literal text. An
   * extension with no known MIME type is formatted as "null" in the data URL.
   */
  private String replaceMacros(String originalHTML) {
    String replacedHTML = originalHTML;
    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    if (ad.image != null) {
      String imageDataURL = String.format("data:%s;base64,%s",
        mimeTypeMap.getMimeTypeFromExtension(ad.image.extension),
        new String(Base64.encode(ad.image.bytes, Base64.DEFAULT)));
      replacedHTML = replacedHTML.replace("{{image}}", imageDataURL);
    }
    String installURL = adApi.createRedirectBeaconUrl(ad, slotId);
    replacedHTML = replacedHTML
      .replace("{{install-url}}", installURL)
      .replace("{{back-url}}", BACK_URL);
    for (Map.Entry<String, AdResource> entry : ad.config.post.html.sharedResourceMap.entrySet()) {
      String resourceId = entry.getKey();
      AdResource adResource = entry.getValue();
      String dataURL = String.format("data:%s;base64,%s",
        mimeTypeMap.getMimeTypeFromExtension(adResource.extension),
        new String(Base64.encode(adResource.bytes, Base64.DEFAULT)));
      replacedHTML = replacedHTML.replace("{{resource:" + resourceId + "}}", dataURL);
    }
    return replacedHTML;
  }
}
