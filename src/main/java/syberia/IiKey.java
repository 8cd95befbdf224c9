package syberia;

/**
 * Device, directory, file and PIN operations. CoiKey implements these by forwarding each call
 * unchanged to iKeyAPI.
 */
public interface IiKey
{
    public abstract int GetDriverVersion();
    public abstract void CreateDir(int file_id, byte franz_name[], byte child_guid[], SDirInfo dir_info);
    public abstract void Cleanup(int hFile);
    /**
     * Takes a file_id, unlike SMD5HMAC, which takes the key bytes and key length directly.
     */
    public abstract void MD5HMAC(int file_id, int plaintext_len, byte ciphertext[], int ciphertext_len, byte plaintext[]);
    public abstract void CloseDevice();
    public abstract void ResetSecurityState(int file_id);
    public abstract void Write(int counter_id, int dataLen, byte buffer[], int buffer_len, int data[]);
    public abstract void Decrement(int hFile, int num_to_subtract);
    public abstract void DeleteFile(int hDir, int file_id);
    public abstract void OpenFile(int hDir, int file_id, SFileInfo file_info_out);
    public abstract void GetProperty(int file_id, byte buffer[], byte data[], int data_len);
    public abstract void ChangeDir(int hFile, int file_id, byte franz_name[]);
    public abstract void DeleteDir(int dir_id, int flag, byte child_guid[]);
    public abstract void MD5CHAP(int file_id, byte hashtype, byte ciphertext[], int ciphertext_len, byte plaintext[]);
    /**
     * Java passes ints by value, so the number of bytes read can come back only through
     * bytes_read_out.
     */
    public abstract void Read(int hDir, int file_id, byte data_out[], int data_len, int bytes_read_out[]);
    public abstract void Directory(int hDir, int add_sub_zero, SFileInfo file_info);
    public abstract void CreateFile(int hDir, SFileInfo file_info);
    public abstract void GenRandom(int hDir, byte ciphertext[], byte plaintext[], int hash_type);
    public abstract void SetAccessInfo(int file_id, SAccessInfo file_info);
    public abstract void GetFileInfo(int cur_file_id, int file_id, byte f_file_rec[], SFileInfo file_info);
    public abstract void CloseFile();
    /**
     * cur_dir_id2 is a plain int, so no value can come back through it; cur_dir_id1 and
     * cur_dir_id3 are arrays.
     */
    public abstract void GetCurrentDir(int cur_file_id, int cur_dir_id1[], int cur_dir_id2, int cur_dir_id3[]);
    public abstract void SetProperty(int file_id, byte buffer[], byte data[], int data_len);
    public abstract void ChangeCode(int hFile, byte data[], int data_len, byte key[], int flag);
    public abstract void Verify(int code_id, byte data[], int data_len);
    public abstract void GetAccessInfo(int file_id, SAccessInfo file_info);
    public abstract void DeleteContext();
    /**
     * The only methods in this interface that return a value are this one and GetDriverVersion.
     */
    public abstract int GetLibVersion();
    public abstract void OpenDevice(int port_class, byte port_name[]);
    public abstract void HashToken(int hash_type1, int hash_type2, byte convert[], int convert_len, byte sn_in[], int sn_in_len, int convert_len_out[]);
    public abstract void GetSysInfo(SSysInfo file_info);
    public abstract void GetVersionInfo(SVersionInfo file_info);
    public abstract void SMD5HMAC(byte data[], int datalen, byte key[], int keylen, byte chal[], byte result[], byte hmac1[]);
    public abstract void SMD5CHAP(byte id, byte data[], int datalen, byte key[], int keylen, byte result[]);
    public abstract void SMD5XOR(byte data[], int datalen, byte key[], int keylen, byte result[]);
    public abstract void SMD5Hash(byte data[], int datalen, byte digest[]);
    public abstract void CreateContext(int flags, int api_version);
}
