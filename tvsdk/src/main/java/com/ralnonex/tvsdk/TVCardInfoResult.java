/*
 * Holds card details read from a capture as field/value pairs, plus a request id and the raw QR
 * text, assembled through a mutable Builder and read back through getters. The built result keeps
 * the builder's list object itself rather than a copy, so the builder and every result built from
 * it share one list.
 */
package com.ralnonex.tvsdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TVCardInfoResult implements Serializable {
    private List<Info> infos;
    private String requestId;
    private String rawQR;

    /**
     * Takes the builder's list reference as is, so calling addInfo or clearInfo on the builder
     * after build() changes this result's infos as well.
     */
    private TVCardInfoResult(Builder builder) {
        infos = builder.infos;
        rawQR = builder.rawQR;
        requestId = builder.requestId;
    }

    public List<Info> getInfos() {
        return infos;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRawQR() {
        return rawQR;
    }

    public static class Builder {
        private List<Info> infos;
        private String requestId;
        private String rawQR;

        public Builder setInfos(List<Info> infos) {
            this.infos = infos;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setRawQR(String rawQR) {
            this.rawQR = rawQR;
            return this;
        }

        /**
         * Creates the list lazily on the first add; if setInfos supplied a list, entries are
         * appended to that caller-owned list instead.
         */
        public Builder addInfo(Info info) {
            if (infos == null) {
                infos = new ArrayList<>();
            }
            infos.add(info);
            return this;
        }

        /**
         * Empties the list in place and never replaces it; with no list yet, infos stays null and
         * getInfos returns null.
         */
        public Builder clearInfo() {
            if (infos != null) {
                infos.clear();
            }
            return this;
        }

        public TVCardInfoResult build() {
            return new TVCardInfoResult(this);
        }
    }

    public static class Info implements Serializable {
        private String field;
        private String value;

        /**
         * Leaves both field and value null, and with no setters they stay that way.
         */
        public Info() {

        }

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
