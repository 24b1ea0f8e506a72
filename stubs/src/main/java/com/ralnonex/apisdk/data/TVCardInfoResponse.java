package com.ralnonex.apisdk.data;

import java.util.List;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVCardInfoResponse {
    private final Image image1;
    private final Image image2;
    private final List<Info> cardInformation;

    public TVCardInfoResponse(Image image1, Image image2, List<Info> cardInformation) {
        this.image1 = image1;
        this.image2 = image2;
        this.cardInformation = cardInformation;
    }

    public Image getImage1() {
        return image1;
    }

    public Image getImage2() {
        return image2;
    }

    public List<Info> getCardInformation() {
        return cardInformation;
    }

    public static class Image {
        private final String transformedImageId;
        private final QR qr;

        public Image(String transformedImageId, QR qr) {
            this.transformedImageId = transformedImageId;
            this.qr = qr;
        }

        public String getTransformedImageId() {
            return transformedImageId;
        }

        public QR getQr() {
            return qr;
        }
    }

    public static class QR {
        private final String raw;

        public QR(String raw) {
            this.raw = raw;
        }

        public String getRaw() {
            return raw;
        }
    }

    public static class Info {
        private final String field;
        private final String value;

        public Info(String field, String value) {
            this.field = field;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public String getValue() {
            return value;
        }
    }
}
