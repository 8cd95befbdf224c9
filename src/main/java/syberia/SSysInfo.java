/*
 * Mutable record of public fields, zero until set, passed to GetSysInfo as sys_info; its byte
 * fields read negative above 127.
 */
package syberia;

public final class SSysInfo
{

    public SSysInfo()
    {
    }

    public int lFlags;
    public int lFreeSpace;
    public int lReserved1;
    public int lReserved2;
    public byte chFileSysType;
    public byte chMaxDirLevels;
    public byte chReserved1;
    public byte chReserved2;
    public int lReserved3;
    public int lReserved4;
    public int lReserved5;
}
