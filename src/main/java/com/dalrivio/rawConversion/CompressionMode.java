/*
 * Lists the two compression kinds that CompressionSetting pairs with a bit count.
 */
package com.dalrivio.rawConversion;

public enum CompressionMode {

    LOSSY, LOSSLESS
}
