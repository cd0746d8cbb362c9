/*
 * Turns ad server JSON text into AdResponse and Ad objects, entering through parseAdResponseString
 * for a whole response or parseAdString for a single ad. Each nested section goes through a pair
 * of methods: a dispatcher that returns null for Java null, hands a JSONObject to its Json
 * counterpart, and throws JSONException for anything else, including JSON null. Required keys are
 * read with get methods, which throw when missing; optional keys use opt methods with defaults.
 * The first failure aborts the whole parse as a JSONException.
 */
package com.elvovia.ad;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// utility to parse the ad response.
class AdResponseParser {

    /**
     * Holds the class's toString form, which begins with "class " followed by the qualified name.
     */
    private static final String TAG = AdResponseParser.class.toString();
    private final UserPrefs userPrefs;

    /**
     * userPrefs is stored once and never reassigned.
     */
    AdResponseParser(UserPrefs userPrefs)
    {
        this.userPrefs = userPrefs;
    }

    // parse the ad response string.
    public AdResponse parseAdResponseString(String jsonString) throws JSONException {
        // The JSONObject constructor throws JSONException when the text is not a single JSON
        // object.
        return this.parseAdResponseJson(new JSONObject(jsonString));
    }
    private AdResponse parseAdResponseJson(JSONObject obj) throws JSONException {
        AdResponse res = new AdResponse();
        List<Ad> ads;
        // A NullPointerException raised anywhere in list parsing is rewrapped so callers only ever
        // see JSONException.
        try {
            ads = this.parseAdListObject(obj.opt("ads"));
        }
        catch(NullPointerException e) {
            throw new JSONException(e.getMessage());
        }
        // Null means the ads key was absent; an empty array passes and yields a response with no
        // ads.
        if (ads == null) {
            throw new JSONException("ads expected.");
        }
        // Copies the parsed ads, in order, into a new list owned by the response.
        res.ads = new ArrayList<>();
        for (Ad ad : ads) {
            res.ads.add(ad);
        }
        // The scorer key s is optional: absent gives a null scorer.
        res.adScorer = this.parseAdScorerObject(obj.opt("s"));
        return res;
    }

    /**
     * Absent gives null, which parseAdResponseJson rejects. An array is parsed. Anything else
     * throws, including JSON null, which org.json's opt returns as JSONObject.NULL rather than
     * Java null.
     */
    private List<Ad> parseAdListObject(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONArray) {
            return this.parseAdListJson((JSONArray) obj);
        } else {
            throw new JSONException("array expected.");
        }
    }
    /**
     * Keeps array order; an empty array gives an empty list.
     */
    private List<Ad> parseAdListJson(JSONArray obj) throws JSONException {
        List<Ad> ads = new ArrayList<>();
        for (int i = 0; i < obj.length(); i++) {
            // Within range opt never returns Java null, so every entry must be an object or
            // parsing throws.
            Ad ad = this.parseAdObject(obj.opt(i));
            ads.add(ad);
        }
        return ads;
    }

    // parse the ad data string.
    public Ad parseAdString(String jsonString) throws JSONException {
        return this.parseAdObjectJson(new JSONObject(jsonString));
    }
    private Ad parseAdObject(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseAdObjectJson((JSONObject) obj);
        } else {
            throw new JSONException("null or JSONObject expected.");
        }
    }
    private Ad parseAdObjectJson(JSONObject obj) throws JSONException {
        Ad ad = new Ad();
        // Keeps the whole ad as re-serialized JSON text alongside the parsed fields.
        ad.jsonString = obj.toString();
        // These six keys are required; a missing one throws JSONException.
        ad.ots = obj.getString("ots");
        ad.timestampMs = obj.getString("ts");
        ad.campaignId = obj.getString("cm");
        ad.campaignVersion = obj.getString("cmv");
        ad.campaignEndTimestampMs = obj.getLong("cmt");
        ad.creativeId = obj.getString("cr");
        // optString gives an empty string when at is absent, which AdType.get maps to null.
        ad.type = AdType.get(obj.optString("at"));
        ad.orientation = FiveAdOrientation.get(obj.optString("ao"));
        // Screen ratio defaults to 0.0 when sr is absent or not a number.
        ad.screenRatio = obj.optDouble("sr", 0.0);
        // as is a required integer handed to FiveAdSize.get.
        ad.size = FiveAdSize.get(obj.getInt("as"));
        ad.movie = new AdResource();
        ad.movie.url = obj.getString("m");
        // The extension comes from the URL's path, so a movie URL ending in clip.mp4 yields mp4.
        ad.movie.extension = MimeTypeMap.getFileExtensionFromUrl(ad.movie.url);
        // image is optional
        if (obj.has("i")) {
            // The image resource is created only when key i is present; otherwise image stays
            // unset.
            ad.image = new AdResource();
            ad.image.url = obj.getString("i");
            ad.image.extension = MimeTypeMap.getFileExtensionFromUrl(ad.image.url);
        }
        // restrictions
        ad.restriction = obj.opt("r");
        // getJSONObject throws when cfg is missing or not an object, so a parsed ad always has a
        // config and the null branch of parseAdConfig is not reached from here.
        ad.config = this.parseAdConfig(obj.getJSONObject("cfg"));
        return ad;
    }
    private AdConfig parseAdConfig(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseAdConfigJson((JSONObject) obj);
        } else {
            throw new JSONException("cfg field should be null or JSONObject");
        }
    }
    private AdConfig parseAdConfigJson(JSONObject obj) throws JSONException {
        AdConfig config = new AdConfig();
        // Each of the four sections is optional and stays null when its key is absent.
        config.pre = this.parsePreMovieConfig(obj.opt("pre"));
        config.mid = this.parseMidMovieConfig(obj.opt("mid"));
        config.post = this.parsePostMovieConfig(obj.opt("post"));
        config.pop = this.parsePopupInterstitialConfig(obj.opt("pop"));
        return config;
    }
    private AdConfig.PreMovieConfig parsePreMovieConfig(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parsePreMovieConfigJson((JSONObject) obj);
        } else {
            throw new JSONException("pre field should be null or JSONObject");
        }
    }
    private AdConfig.PreMovieConfig parsePreMovieConfigJson(JSONObject obj) throws JSONException {
        AdConfig.PreMovieConfig preConfig = new AdConfig.PreMovieConfig();
        // Absent t passes -1 to EffectType.get; absent len gives 0 and absent c gives null.
        preConfig.effectType = AdConfig.EffectType.get(obj.optInt("t", -1));
        preConfig.lengthMs = obj.optLong("len", 0);
        preConfig.color = obj.optString("c", null);
        return preConfig;
    }
    private AdConfig.MidMovieConfig parseMidMovieConfig(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseMidMovieConfigJson((JSONObject) obj);
        } else {
            throw new JSONException("mid field should be null or JSONObject");
        }
    }
    private AdConfig.MidMovieConfig parseMidMovieConfigJson(JSONObject obj) throws JSONException {
        AdConfig.MidMovieConfig midConfig = new AdConfig.MidMovieConfig();
        // Both positions default to -1, and the tap type code to -1, when their keys are absent.
        midConfig.infoIconPosition = obj.optInt("i", -1);
        midConfig.countDownPosition = obj.optInt("c", -1);
        midConfig.tapType = AdConfig.TapType.get(obj.optInt("t", -1));
        return midConfig;
    }
    private AdConfig.PostMovieConfig parsePostMovieConfig(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parsePostMovieConfigJson((JSONObject) obj);
        } else {
            throw new JSONException("post field should be null or JSONObject");
        }
    }
    private AdConfig.PostMovieConfig parsePostMovieConfigJson(JSONObject obj) throws JSONException {
        AdConfig.PostMovieConfig postConfig = new AdConfig.PostMovieConfig();
        // Absent t passes -1 to PostMovieType.get.
        postConfig.postMovieType = AdConfig.PostMovieType.get(obj.optInt("t", -1));
        // The three prompt variants are each optional.
        postConfig.os = this.parseOSPrompt(obj.opt("o"));
        postConfig.html = this.parseHTMLPrompt(obj.opt("h"));
        postConfig.frame = this.parseLastFrame(obj.opt("f"));
        return postConfig;
    }
    private AdConfig.OSPrompt parseOSPrompt(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseOSPromptJson((JSONObject) obj);
        } else {
            throw new JSONException("os field should be null or JSONObject");
        }
    }
    private AdConfig.OSPrompt parseOSPromptJson(JSONObject obj) throws JSONException {
        AdConfig.OSPrompt prompt = new AdConfig.OSPrompt();
        // Title and description are required; the two button texts fall back to null.
        prompt.titleText = obj.getString("t");
        prompt.descriptionText = obj.getString("d");
        prompt.backButtonText = obj.optString("b", null);
        prompt.installButtonText = obj.optString("i", null);
        return prompt;
    }
    private AdConfig.HTMLPrompt parseHTMLPrompt(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseHTMLPromptJson((JSONObject) obj);
        } else {
            throw new JSONException("html field should be null or JSONObject");
        }
    }
    private AdConfig.HTMLPrompt parseHTMLPromptJson(JSONObject obj) throws JSONException {
        AdConfig.HTMLPrompt prompt = new AdConfig.HTMLPrompt();
        // The layout pattern id and both dimensions are required.
        prompt.layoutPatternId = obj.getString("p");
        prompt.width = obj.getInt("w");
        prompt.height = obj.getInt("h");
        // The r array is required, and each entry must be an object holding an id i and a URL u.
        JSONArray array = obj.getJSONArray("r");
        prompt.sharedResourceMap = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject r = array.getJSONObject(i);
            String id = r.getString("i");
            AdResource resource = new AdResource();
            resource.url = r.getString("u");
            resource.extension = MimeTypeMap.getFileExtensionFromUrl(resource.url);
            // A repeated id replaces the earlier entry, so the map keeps the last URL given for
            // it.
            prompt.sharedResourceMap.put(id, resource);
        }
        prompt.html = obj.getString("s");
        return prompt;
    }
    private AdConfig.LastFrame parseLastFrame(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseLastFrameJson((JSONObject) obj);
        } else {
            throw new JSONException("frame field should be null or JSONObject");
        }
    }
    private AdConfig.LastFrame parseLastFrameJson(JSONObject obj) throws JSONException {
        AdConfig.LastFrame frame = new AdConfig.LastFrame();
        // Width and height are required integers.
        frame.width = obj.getInt("w");
        frame.height = obj.getInt("h");
        // An explicit JSON null under i reaches parseArea as JSONObject.NULL and throws.
        if (obj.has("i")) {
            frame.imageArea = this.parseArea(obj.get("i"));
        }
        // get throws when c is missing, so a last frame always needs a click area.
        frame.clickArea = this.parseArea(obj.get("c"));
        return frame;
    }
    private AdConfig.Area parseArea(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseAreaJson((JSONObject) obj);
        } else {
            throw new JSONException("area field should be null or JSONObject");
        }
    }
    private AdConfig.Area parseAreaJson(JSONObject obj) throws JSONException {
        AdConfig.Area area = new AdConfig.Area();
        // All four bounds are required integers.
        area.x = obj.getInt("x");
        area.y = obj.getInt("y");
        area.width = obj.getInt("w");
        area.height = obj.getInt("h");
        return area;
    }
    private AdConfig.PopupInterstitialConfig parsePopupInterstitialConfig(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parsePopupInterstitialConfigJson((JSONObject) obj);
        } else {
            throw new JSONException("pop field should be null or JSONObject");
        }
    }
    private AdConfig.PopupInterstitialConfig parsePopupInterstitialConfigJson(JSONObject obj) throws JSONException {
        AdConfig.PopupInterstitialConfig pop = new AdConfig.PopupInterstitialConfig();
        // All seven fields are required strings or integers.
        pop.designId = obj.getInt("i");
        pop.backgroundImageUrl = obj.getString("bg");
        pop.notClickableButtonImageUrl = obj.getString("nbt");
        pop.clickableButtonImageUrl = obj.getString("cbt");
        pop.buttonText = obj.getString("t");
        pop.notClickableButtonTextColor = obj.getString("nc");
        pop.clickableButtonTextColor = obj.getString("cc");
        pop.resourceMap = new HashMap<>();
        {
            // ids and urls are paired by index, so their orders must match: background, clickable
            // button, then non-clickable button.
            String[] ids = new String[]{
                    pop.getBackgroundImageResourceId(),
                    pop.getClickableButtonImageResourceId(),
                    pop.getNotClickableButtonImageResourceId()
            };
            String[] urls = new String[]{
                    pop.backgroundImageUrl,
                    pop.clickableButtonImageUrl,
                    pop.notClickableButtonImageUrl
            };
            // Each iteration builds a resource whose extension is taken from its URL, as for the
            // movie.
            for (int i = 0; i < ids.length; i++) {
                AdResource r = new AdResource();
                r.url = urls[i];
                r.extension = MimeTypeMap.getFileExtensionFromUrl(r.url);
                // If two getters return the same id, the later URL overwrites the earlier one.
                pop.resourceMap.put(ids[i], r);
            }
        }
        return pop;
    }
    private AdScorer parseAdScorerObject(Object obj) throws JSONException {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONObject) {
            return this.parseAdScorerJson((JSONObject) obj);
        } else {
            throw new JSONException("s field should be null or JSONObject");
        }
    }
    private AdScorer parseAdScorerJson(JSONObject obj) throws JSONException {
        // The content of s is not read; any object yields the shared randomScorer.
        return AdScorer.randomScorer;
    }
}
