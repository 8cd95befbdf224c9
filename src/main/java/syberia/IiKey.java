/*
 * Declares the device operations that CoiKey forwards to iKeyAPI, with parameter lists matching
 * the native methods one for one. Apart from GetDriverVersion and GetLibVersion, which return an
 * int, every method is void. Results therefore reach the caller only through arrays and through
 * the SDirInfo, SFileInfo, SAccessInfo, SSysInfo and SVersionInfo objects it passes in.
 */
package syberia;

public interface IiKey
{
    public abstract int GetDriverVersion();
    public abstract void CreateDir(int flags, byte app_name[], byte child_guid[], SDirInfo dir_info);
    public abstract void Cleanup(int flags);
    /**
     * MD5HMAC and MD5CHAP here take a file_id and differ in signature from the IHash methods of
     * the same names. CoiKey does not implement IHash; its matching operations are the S-prefixed
     * methods at the end.
     */
    public abstract void MD5HMAC(int file_id, int result_len, byte data[], int data_len, byte result[]);
    public abstract void CloseDevice();
    public abstract void ResetSecurityState(int flags);
    /**
     * Counts that come back, as in Write, Read and HashToken, use int arrays because a plain int
     * parameter cannot carry a value back.
     */
    public abstract void Write(int flags, int offset, byte data_in[], int data_len, int bytes_written_out[]);
    public abstract void Decrement(int flags, int num_to_subtract);
    public abstract void DeleteFile(int flags, int file_id);
    /**
     * The SFileInfo given to OpenFile, Directory, CreateFile and GetFileInfo is a caller-allocated
     * object; no method here returns a fresh one.
     */
    public abstract void OpenFile(int flags, int file_id, SFileInfo file_info_out);
    public abstract void GetProperty(int property, byte buffer[], byte data[], int data_len);
    public abstract void ChangeDir(int flags, int dir_id, byte app_name[]);
    public abstract void DeleteDir(int flags, int dir_id, byte child_guid[]);
    public abstract void MD5CHAP(int file_id, byte id, byte data[], int data_len, byte result[]);
    public abstract void Read(int flags, int offset, byte data_out[], int data_len, int bytes_read_out[]);
    public abstract void Directory(int flags, int reserved, SFileInfo file_info);
    public abstract void CreateFile(int flags, SFileInfo file_info);
    public abstract void GenRandom(int file_id, byte random[], byte result[], int hash_type);
    public abstract void SetAccessInfo(int scope, SAccessInfo access_info);
    public abstract void GetFileInfo(int flags, int file_id, byte f_file_rec[], SFileInfo file_info);
    public abstract void CloseFile();
    /**
     * reserved is a plain int, so no value can come back through it; dir_id and parent_id are
     * arrays.
     */
    public abstract void GetCurrentDir(int flags, int dir_id[], int reserved, int parent_id[]);
    public abstract void SetProperty(int property, byte buffer[], byte data[], int data_len);
    public abstract void ChangeCode(int code_id, byte data[], int data_len, byte key[], int flag);
    public abstract void Verify(int code_id, byte data[], int data_len);
    public abstract void GetAccessInfo(int scope, SAccessInfo access_info);
    public abstract void DeleteContext();
    public abstract int GetLibVersion();
    public abstract void OpenDevice(int flags, byte port_name[]);
    public abstract void HashToken(int hash_type, int id, byte convert[], int convert_len, byte sn_in[], int sn_in_len, int convert_len_out[]);
    public abstract void GetSysInfo(SSysInfo sys_info);
    public abstract void GetVersionInfo(SVersionInfo version_info);
    /**
     * These have the same parameter lists as IHash's four methods, under S-prefixed names, and
     * none of them takes a file_id.
     */
    public abstract void SMD5HMAC(byte data[], int datalen, byte key[], int keylen, byte chal[], byte result[], byte hmac1[]);
    public abstract void SMD5CHAP(byte id, byte password[], int passlen, byte chal[], int chalen, byte result[]);
    public abstract void SMD5XOR(byte data[], int datalen, byte key[], int keylen, byte result[]);
    public abstract void SMD5Hash(byte data[], int datalen, byte digest[]);
    public abstract void CreateContext(int flags, int api_version);
}
