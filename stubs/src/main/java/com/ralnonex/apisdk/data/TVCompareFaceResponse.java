package com.ralnonex.apisdk.data;

import java.util.List;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVCompareFaceResponse {
    private final List<CompareFaces> compareFaces;

    public TVCompareFaceResponse(List<CompareFaces> compareFaces) {
        this.compareFaces = compareFaces;
    }

    public List<CompareFaces> getCompareFaces() {
        return compareFaces;
    }

    public enum MatchResult {
        MATCHED("matched"),
        UNMATCHED("unmatched"),
        UNSURE("unsure");

        public final String name;

        MatchResult(String name) {
            this.name = name;
        }
    }

    public static class CompareFaces {
        private final double score;
        private final MatchResult result;

        public CompareFaces(double score, MatchResult result) {
            this.score = score;
            this.result = result;
        }

        public double getScore() {
            return score;
        }

        public MatchResult getResult() {
            return result;
        }
    }
}
