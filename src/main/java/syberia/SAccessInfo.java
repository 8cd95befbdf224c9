/*
 * Mutable record of sixteen public byte fields, all zero on construction, passed as access_info to
 * SetAccessInfo and GetAccessInfo.
 */
package syberia;

public final class SAccessInfo
{
    /**
     * Java bytes are signed, so a count above 127 reads as negative; use chMaxPinRetries & 0xFF to
     * get 0 to 255.
     */
    public byte chMaxPinRetries;
    public byte chCurPinCounter;
    public byte chFlags;
    public byte chReserved2;
    public byte chCreateAccess;
    public byte chDeleteAccess;
    public byte chReserved3;
    public byte chReserved4;
    public byte chReserved5;
    public byte chReserved6;
    public byte chReserved7;
    public byte chReserved8;
    public byte chReserved9;
    public byte chReserved10;
    public byte chReserved11;
    public byte chReserved12;
}
