/*
 * Plain data holder for an ad's display settings, grouped by phase: before the movie, during it,
 * after it, and an optional popup interstitial. Its fields are filled elsewhere and read by the
 * display code. The popup and HTML prompt resource maps are also filled in place by the loader as
 * downloads finish. The nested enums turn integer codes into constants and return null for any
 * code they don't know.
 */
package com.elvovia.ad;

import java.util.Map;

/**
 * サーバーから送られてくるAd.configオブジェクトの中身を保持する構造体。
 */
class AdConfig {
    static class PreMovieConfig {
        long lengthMs;
        EffectType effectType;
        String color;
    }

    static class MidMovieConfig {
        int countDownPosition;
        int infoIconPosition;
        TapType tapType;
    }

    static class PostMovieConfig {
        PostMovieType postMovieType;
        LastFrame frame;
        OSPrompt os;
        HTMLPrompt html; // Nullable
    }

    static class PopupInterstitialConfig {
        int designId;
        String backgroundImageUrl;
        String notClickableButtonImageUrl;
        String notClickableButtonTextColor;
        String clickableButtonImageUrl;
        String clickableButtonTextColor;
        String buttonText;
        /**
         * Keyed by resource id; AdCoreLogic replaces each value with the fetched resource once it
         * has been downloaded and saved to disk.
         */
        Map<String, AdResource> resourceMap;

        /**
         * Ids depend only on designId, so popups that share a design share these ids; for example,
         * designId 3 gives "pop-bg-3".
         */
        String getBackgroundImageResourceId() {
            return "pop-bg-"+designId;
        }
        String getNotClickableButtonImageResourceId() {
            return "pop-nbt-"+designId;
        }
        String getClickableButtonImageResourceId() {
            return "pop-cbt-"+designId;
        }
    }

    static class LastFrame {
        public int width;
        public int height;
        public Area imageArea;
        public Area clickArea;
    }

    static class Area {
        public int height;
        public int width;
        public int x;
        public int y;
    }

    static class OSPrompt {
        public String titleText;
        public String descriptionText;
        public String installButtonText;
        public String backButtonText;

        @Override
        public String toString() {
            return "t = " + titleText + ", d = " + descriptionText + ", i = " + installButtonText + ", b = " + backButtonText;
        }
    }

    static class HTMLPrompt {
        public String layoutPatternId;
        public String html;
        public int width;
        public int height;
        public Map<String, AdResource> sharedResourceMap;
    }

    enum EffectType {
        NONE, FADE_IN, SCALE;

        /**
         * Codes 0 to 2 map in declaration order; any other code gives null, so callers must check
         * the result.
         */
        public static EffectType get(int x) {
            switch (x) {
                case 0:
                    return NONE;
                case 1:
                    return FADE_IN;
                case 2:
                    return SCALE;
            }
            return null;
        }
    }

    enum TapType {
        IGNORE, PAUSE_RESUME, CLICK;

        public static TapType get(int x) {
            switch (x) {
                case 0:
                    return IGNORE;
                case 1:
                    return PAUSE_RESUME;
                case 2:
                    return CLICK;
            }
            return null;
        }
    }

    enum PostMovieType {
        OS_PROMPT, HTML_PROMPT, LAST_FRAME;

        /**
         * Unlike the other enums, codes start at 1, so 0 gives null here.
         */
        public static PostMovieType get(int x) {
            switch (x) {
                case 1:
                    return OS_PROMPT;
                case 2:
                    return HTML_PROMPT;
                case 3:
                    return LAST_FRAME;
            }
            return null;
        }
    }

    PreMovieConfig pre;
    MidMovieConfig mid;
    PostMovieConfig post;
    PopupInterstitialConfig pop; // Nullable
}
