/*
 * Shows an AlertDialog built from the ad's config.post.os texts, with install and back actions.
 * The actions reach the live ad views through the shared ViewCollection and branch on the ad type.
 * Install taps the interstitial dialog or the rectangle. Back, by button or key, closes the
 * interstitial dialog.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

class OSPromptView extends AdPromptView {
    private final Context ctx;
    private final Ad ad;
    private final ViewCollection viewCollection;

    OSPromptView(
	    Context ctx,
	    Ad ad,
	    ViewCollection viewCollection) {
	this.ctx = ctx;
	this.ad = ad;
	this.viewCollection = viewCollection;
    }
    
    @Override
    public void show() {
	// create prompt
	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	builder.setTitle(ad.config.post.os.titleText);

	TextView text = new TextView(ctx);
	text.setText(ad.config.post.os.descriptionText);
	builder.setView(text);

	// Falls back to "Install" when the config gives no label; the back button falls back to "Back"
	// the same way.
	builder.setPositiveButton(
		(ad.config.post.os.installButtonText != null ? ad.config.post.os.installButtonText : "Install"),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			// Ad types other than INTERSTITIAL and RECTANGLE get no action beyond the dialog's own
			// dismissal.
			if (ad.type == AdType.INTERSTITIAL) {
			    viewCollection.adDialog.tap();
			} else if (ad.type == AdType.RECTANGLE){
			    viewCollection.fiveAdRectangle.tap();
			}
		    }
		});
	builder.setNegativeButton(
		(ad.config.post.os.backButtonText != null ? ad.config.post.os.backButtonText : "Back"),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			if (ad.type == AdType.INTERSTITIAL) {
			    // For a rectangle, only the prompt itself is dismissed, by AlertDialog's default
			    // button handling.
			    viewCollection.adDialog.close();
			}
		    }
		});
	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    // Back closes the prompt, and the ad dialog of an interstitial.
		    dialog.dismiss();
		    if (ad.type == AdType.INTERSTITIAL) {
			viewCollection.adDialog.close();
		    }
		    consumed = true;
		}
		return consumed;
	    }});
	Dialog dialog = builder.create();
	// Outside touches are ignored, so the prompt ends only through a button or the back key.
	dialog.setCanceledOnTouchOutside(false);
	dialog.show();
    }
}
