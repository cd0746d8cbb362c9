package com.elvovia.ad;

import java.util.List;

// AdResponse corresponds to the JSON ad response.
// It contains the list of ads for the client to choose and the ad scorer.
class AdResponse {
    List<Ad> ads;
    /**
     * Null when the response has no "s" field.
     */
    AdScorer adScorer;
}
