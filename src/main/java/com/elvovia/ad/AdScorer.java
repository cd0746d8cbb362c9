package com.elvovia.ad;

import java.util.Random;

interface AdScorer {
    // returns the score for the given ad.
    double score(Ad ad, String slotId);
    /**
     * A single shared instance returning uniform values in [0,1), ignoring the ad and the slot.
     */
    AdScorer randomScorer = new AdScorer() {
        Random random = new Random();
        @Override
        public double score(Ad ad, String slotId) {
            return random.nextDouble();
        }
    };
}
