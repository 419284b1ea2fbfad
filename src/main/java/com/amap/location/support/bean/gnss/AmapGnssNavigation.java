/*
 * Holds one navigation message's raw data bytes, with its ids, status, satellite and type.
 */
package com.amap.location.support.bean.gnss;

/**
 * Copy of a GnssNavigationMessage.
 */
public class AmapGnssNavigation {

    public byte[] data;
    public int messageId;
    public int status;
    public int submessageId;
    public int svid;
    public int type;
}
