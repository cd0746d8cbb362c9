/*
 * Decides whether a cached ad may still be shown. An ad qualifies while its campaign end time has
 * not passed and, if it carries a restriction, that restriction holds. The type-specific methods
 * add an ad-type check and, for interstitials, an orientation match. A restriction is either a
 * package name, which holds when that app is installed, or a JSON node whose op combines the
 * nested restrictions in v, each evaluated recursively through checkRestriction.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeliverableLogic {

    private static final String TAG = DeliverableLogic.class.toString();

    private final Context ctx;

    DeliverableLogic(Context ctx) {
        this.ctx = ctx;
    }

    public boolean isEventuallyDeliverable(Ad ad) {
        final long t = System.currentTimeMillis();
        // An end time equal to now still counts as deliverable; only strictly earlier times fail.
        if (ad.campaignEndTimestampMs < t) {
            return false;
        }

        if (ad.restriction != null) {
            return checkRestriction(ad.restriction);
        }

        return true;
    }

    public boolean isDeliverableForInterstitial(FiveAdOrientation orientation, Ad ad) {
        // The orientation must match the requested one exactly; the cheaper type and orientation
        // checks run before isEventuallyDeliverable.
        if (ad.type == AdType.INTERSTITIAL && orientation == ad.orientation && isEventuallyDeliverable(ad)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isDeliverableForRectangle(Ad ad) {
        if (ad.type == AdType.RECTANGLE && isEventuallyDeliverable(ad)) {
            return true;
        } else {
            return false;
        }
    }

    // 制限条件を満たすか判定する．String の場合は該当のアプリがインストールされていることが条件になる
    public boolean checkRestriction(Object restriction) {
        if (restriction instanceof String) {
            String packageName = restriction.toString();
            try {
                // The lookup only tests whether the package is present; the returned info is not
                // used.
                ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;  // インストール済
            } catch (PackageManager.NameNotFoundException e) {
                return false; // インストール済でない
            }
        } else if (restriction instanceof JSONObject) {
            try {
                return checkRestrictionJson((JSONObject)restriction);
            } catch (JSONException e) {
                Log.d(TAG, "checkRestriction failed. ", e);
            }
        } else {
            Log.d(TAG, "restriction should be String or JSONObject.");
        }
        // Any parse failure, including one thrown by checkRestrictionJson, becomes false at the
        // level where it is caught.
        return false;  // 異常時は条件を満たさないものとする．
    }

    private boolean checkRestrictionJson(JSONObject restriction) throws JSONException {
        String op = restriction.getString("op");
        JSONArray v = restriction.getJSONArray("v");

        // Example: {"op":"a","v":["pkg.one",{"op":"n","v":["pkg.two"]}]} holds when pkg.one is
        // installed and pkg.two is not.
        if (op.equals("n")) {
            // v は配列形式だが 1 つの要素しか取らない．
            if (v.length() != 1) {
                throw new JSONException("not operator should take exact one param");
            }

            // A malformed nested object is caught inside its own checkRestriction call and yields
            // false, so under "n" it becomes true.
            return !checkRestriction(v.get(0));
        } else if (op.equals("a")) {
            // すべての要素を満たす事を判定
            for (int i = 0; i < v.length(); i++) {
                if (!checkRestriction(v.get(i))) {
                    return false;
                }
            }
            return true;
        } else if (op.equals("o")) {
            // 少なくとも 1 つを満たす事を判定
            for (int i = 0; i < v.length(); i++) {
                if (checkRestriction(v.get(i))) {
                    return true;
                }
            }
            return false;
        } else {
            // An unknown op throws here, and checkRestriction turns that into false.
            throw new JSONException("Unsupported format -- json op: " + op);
        }
    }
}
