/*
 * Public-field record passed to GetVersionInfo; mask its byte fields with 0xFF to read 0 to 255.
 */
package syberia;

public final class SVersionInfo
{

    public SVersionInfo()
    {
    }

    public int lDriverVersion;
    public byte chFwVersionMajor;
    public byte chFwVersionMinor;
    public byte chProductCode;
    public byte chConfiguration;
}
