package com.velvozo.ad;

/**
 * Banner sizes for AdView, in dp.
 */
public enum AdSize {
    MA320X50(320, 50),
    MA300X250(300, 250);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
