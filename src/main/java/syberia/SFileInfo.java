/*
 * Caller-allocated record of public int and byte fields, zero until set, shared by OpenFile,
 * Directory, CreateFile and GetFileInfo.
 */
package syberia;

public final class SFileInfo
{

    public SFileInfo()
    {
    }
    public int lId;
    public int lFlags;
    public int lFileSize;
    /**
     * This byte is signed, so IKEY_FILETYPE_UNKNOWN (255) reads here as -1; compare chFileType &
     * 0xFF against the constants.
     */
    public byte chFileType;
    public byte chReadAccess;
    public byte chWriteAccess;
    public byte chCryptAccess;
    public int lReserved1;
    public int lReserved2;
    public int lReserved3;
    public byte chGrantedAccess;
    public byte chReserved1;
    public byte chReserved2;
    public byte chReserved3;
    public int lReserved4;
    public int lReserved5;
    public int lReserved6;
}
