package com.ralnonex.apisdk.data;

import java.util.List;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVClientSettings {
    private List<TVCardType> cardTypes;
    private Settings settings;

    public TVClientSettings(List<TVCardType> cardTypes, Settings settings) {
        this.cardTypes = cardTypes;
        this.settings = settings;
    }

    public List<TVCardType> getCardTypes() {
        return cardTypes;
    }

    public Settings getSettings() {
        return settings;
    }

    public enum TVSelfieOption {
        FRONT,
        BACK
    }

    public enum TVLivenessOption {
        PASSIVE,
        ACTIVE,
        HYBRID
    }

    public static class Settings {
        private List<TVSelfieOption> selfieOptions;
        private List<TVLivenessOption> livenessOptions;
        private boolean enableSelfieSanityChecking;
        private boolean enableIDSanityChecking;
        private boolean enableDetectIdCardTampering;
        private List<String> zoomIssueDevices;

        public Settings(List<TVSelfieOption> selfieOptions, List<TVLivenessOption> livenessOptions,
                        boolean enableSelfieSanityChecking, boolean enableIDSanityChecking,
                        boolean enableDetectIdCardTampering, List<String> zoomIssueDevices) {
            this.selfieOptions = selfieOptions;
            this.livenessOptions = livenessOptions;
            this.enableSelfieSanityChecking = enableSelfieSanityChecking;
            this.enableIDSanityChecking = enableIDSanityChecking;
            this.enableDetectIdCardTampering = enableDetectIdCardTampering;
            this.zoomIssueDevices = zoomIssueDevices;
        }

        public List<TVSelfieOption> getSelfieOptions() {
            return selfieOptions;
        }

        public List<TVLivenessOption> getLivenessOptions() {
            return livenessOptions;
        }

        public boolean isEnableSelfieSanityChecking() {
            return enableSelfieSanityChecking;
        }

        public boolean isEnableIDSanityChecking() {
            return enableIDSanityChecking;
        }

        public boolean isEnableDetectIdCardTampering() {
            return enableDetectIdCardTampering;
        }

        public List<String> getZoomIssueDevices() {
            return zoomIssueDevices;
        }
    }
}
