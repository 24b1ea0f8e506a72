/*
 * Carries a face comparison outcome: a numeric score, a three-way match verdict and the request
 * id, built through a Builder whose unset fields stay 0.0 or null.
 */
package com.ralnonex.tvsdk;

import java.io.Serializable;

public class TVCompareFacesResult implements Serializable {
    private double score;
    private MatchResult matchResult;
    private String requestId;

    private TVCompareFacesResult(Builder builder) {
        score = builder.score;
        matchResult = builder.matchResult;
        requestId = builder.requestId;
    }

    public double getScore() {
        return score;
    }

    public MatchResult getMatchResult() {
        return matchResult;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private double score;
        private MatchResult matchResult;
        private String requestId;

        public Builder setScore(double score) {
            this.score = score;
            return this;
        }

        public Builder setMatchResult(MatchResult matchResult) {
            this.matchResult = matchResult;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public TVCompareFacesResult build() {
            return new TVCompareFacesResult(this);
        }
    }

    /**
     * UNSURE is only returned by fromName when the input spells it, in any letter case.
     */
    public enum MatchResult {
        MATCHED,
        UNMATCHED,
        UNSURE;

        /**
         * Matches case-insensitively by upper-casing the input, so "matched" or "Matched" both
         * give MATCHED; null and any unrecognised name such as "maybe" fall back to UNMATCHED
         * rather than UNSURE or an exception.
         */
        public static MatchResult fromName(String name) {
            if (name == null) {
                return UNMATCHED;
            }
            for (MatchResult item : MatchResult.values()) {
                if (item.name().equals(name.toUpperCase())) {
                    return item;
                }
            }
            return UNMATCHED;
        }
    }
}
