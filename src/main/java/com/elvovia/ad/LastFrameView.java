/*
 * Builds an end-card layout from the ad's last-frame config: an optional image and a clickable
 * area, placed by scaling design coordinates to the ad's pixel size. A close cross is added only
 * for interstitials without a pop config. Everything is built hidden in the constructor. show()
 * makes the layout visible and puts it on top inside videoBaseView. Taps are reported to the
 * interstitial dialog or the rectangle, depending on ad type.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class LastFrameView extends AdPromptView {
  private static final String TAG = LastFrameView.class.toString();
  private final Context ctx;
  private final Ad ad;
  private final RelativeLayout view;
  private final ViewCollection viewCollection;

  LastFrameView(Context ctx, Ad ad, ViewCollection viewCollection) {
    this.ctx = ctx;
    this.ad = ad;
    this.viewCollection = viewCollection;
    view = new RelativeLayout(ctx);
    // Kept GONE until show() is called.
    view.setVisibility(View.GONE);
    load();
  }

  @Override
  public void show() {
    view.setVisibility(View.VISIBLE);
    viewCollection.videoBaseView.addView(view);
    // Lifts the card above the video and any overlays added to videoBaseView earlier.
    viewCollection.videoBaseView.bringChildToFront(view);
  }
  
  
  public void load() {
    AdConfig.LastFrame frame = ad.config.post.frame;
    // The image is skipped when image bytes or imageArea are missing; clickArea has no such check
    // and must be present.
    if (ad.image != null && ad.image.bytes != null && frame.imageArea != null) {
      ImageView imageView = new ImageView(ctx);
      // Each coordinate uses the same ratio; e.g. imageArea.x 100 with design width 600 and
      // widthPx 1080 gives a left margin of 180 px.
      int imageWidthLayoutPx = frame.imageArea.width * ad.widthPx / ad.size.getWidth();
      int imageHeightLayoutPx = frame.imageArea.height * ad.heightPx / ad.size.getHeight();
      int imageLeftLayoutPx = frame.imageArea.x * ad.widthPx / ad.size.getWidth();
      int imageTopLayoutPx = frame.imageArea.y * ad.heightPx / ad.size.getHeight();
      // decodeByteArray returns null for undecodable bytes, and the ImageView then shows nothing.
      Bitmap bmp = BitmapFactory.decodeByteArray(ad.image.bytes, 0, ad.image.bytes.length);
      imageView.setImageBitmap(bmp);
      RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidthLayoutPx, imageHeightLayoutPx);
      // With no alignment rules in the RelativeLayout, the top and left margins act as absolute
      // positions.
      imageParams.setMargins(imageLeftLayoutPx, imageTopLayoutPx, 0, 0);
      view.addView(imageView, imageParams);      
    }
    // An empty layout with no background, used only as an invisible tap target over the scaled
    // click area.
    RelativeLayout clickView = new RelativeLayout(ctx);
    int clickAreaWidthLayoutPx = frame.clickArea.width * ad.widthPx / ad.size.getWidth();
    int clickAreaHeightLayoutPx = frame.clickArea.height * ad.heightPx / ad.size.getHeight();
    int clickAreaLeftLayoutPx = frame.clickArea.x * ad.widthPx / ad.size.getWidth();
    int clickAreaTopLayoutPx = frame.clickArea.y * ad.heightPx / ad.size.getHeight();
    RelativeLayout.LayoutParams clickParams = new RelativeLayout.LayoutParams(clickAreaWidthLayoutPx, clickAreaHeightLayoutPx);
    clickParams.setMargins(clickAreaLeftLayoutPx, clickAreaTopLayoutPx, 0, 0);
    view.addView(clickView, clickParams);
    clickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ad.type == AdType.INTERSTITIAL) {
          viewCollection.adDialog.tap();
        } else if (ad.type == AdType.RECTANGLE) {
          viewCollection.fiveAdRectangle.tap();
        }
      }
    });
    
    if (ad.type == AdType.INTERSTITIAL && ad.config.pop == null) {
      // show close button at the top right corner
      ImageView crossView = new ImageView(ctx);
      // The cross is one eighth of the smaller side; e.g. 1080x1920 gives 135 px, and a left
      // margin of 1080-135 = 945 puts it flush at the top right.
      int crossSize = Math.min(ad.widthPx, ad.heightPx) / 8;
      crossView.setImageBitmap(ViewAdapter.crossIconBitmap);
      RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(crossSize, crossSize);
      crossParams.setMargins(ad.widthPx - crossSize, 0, 0, 0);
      view.addView(crossView, crossParams);
      crossView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ad.type == AdType.INTERSTITIAL) {
            viewCollection.adDialog.close();
          }
        }
      });
    }
  }
}
