package com.amap.location.support.header;

/**
 * Identity of the host product, sent in request headers. The host sets it during start-up.
 */
public abstract class HeaderConfig {
    private static volatile int productId = 0;

    public static int getProductId() {
        return productId;
    }

    public static void setProductId(int id) {
        productId = id;
    }
}
