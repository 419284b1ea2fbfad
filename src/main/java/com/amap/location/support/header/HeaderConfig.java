package com.amap.location.support.header;

/**
 * Identity of the host product, sent in request headers. This app registers no product id with
 * the location service, so it reads 0.
 */
public abstract class HeaderConfig {
    public static int getProductId() {
        return 0;
    }
}
