/*
 * Maps an integer or short text code to an ad type, with null for any unknown code.
 */
package com.elvovia.ad;

enum AdType {
    INTERSTITIAL,
    RECTANGLE;
    static AdType get(int n) {
        switch (n) {
            case 1: return INTERSTITIAL;
            case 2: return RECTANGLE;
            default: return null;
        }
    }
    /**
     * Letters match in either case; null input throws.
     */
    static AdType get(String ns) {
        return ns.toLowerCase().equals("i") || ns.equals("1") ? INTERSTITIAL :
                ns.toLowerCase().equals("r") || ns.equals("2") ? RECTANGLE :
                        null;
    }
}
