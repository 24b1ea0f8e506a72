/*
 * Pairs a transaction id with a channel id. Both are set once in the constructor and read through
 * getters, and no setters exist.
 */
package com.ralnonex.tvsdk;

public class TVTransactionData {

    private String transactionId;
    private String channelId;

    public TVTransactionData(String transactionId, String channelId) {
        this.transactionId = transactionId;
        this.channelId = channelId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getChannelId() {
        return channelId;
    }
}
