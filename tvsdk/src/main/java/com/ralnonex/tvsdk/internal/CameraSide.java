/*
 * Camera facing choice; toString gives the lowercase labels "front" or "back".
 */
package com.ralnonex.tvsdk.internal;

enum CameraSide {
    FRONT("front"),
    BACK("back");

    private final String side;
    CameraSide(String side) {
        this.side = side;
    }

    @Override
    public String toString() {
        return side;
    }
}
