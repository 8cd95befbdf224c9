/*
 * Mutable record of twelve public int fields, zero until set, passed to CreateDir as dir_info.
 */
package syberia;

public final class SDirInfo
{

    public SDirInfo()
    {
    }

    public int lId;
    public int lFlags;
    public int lMaxSize;
    public int lMaxEntries;
    public int lReserved1;
    public int lReserved2;
    public int lReserved3;
    public int lReserved4;
    public int lReserved5;
    public int lReserved6;
    public int lReserved7;
    public int lReserved8;
}
