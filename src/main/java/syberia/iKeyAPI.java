package syberia;

/**
 * The natives use parameter names that differ from the wrappers' (see SMD5CHAP and GenRandom).
 * Only position and type tie each native to its wrapper.
 */
public class iKeyAPI
{

    public native int GetDriverVersion();

    public native void CreateDir(int port_class, byte port_name1[], byte data_in[], SDirInfo file_info);

    public native void Cleanup(int hFile);

    private native void Uninit();

    public native void MD5HMAC(int file_id, int plaintext_len, byte ciphertext[], int ciphertext_len, byte plaintext[]);

    public native void SMD5HMAC(byte data[], int datalen, byte key[], int keylen, byte digest[], byte result[], byte hash2[]);

    public native void CloseDevice();

    public native void ResetSecurityState(int file_id);

    public native void Write(int counter_id, int dataLen, byte buffer[], int buffer_len, int data[]);

    public native void Decrement(int hFile, int num_to_subtract);

    public native void DeleteFile(int hDir, int file_id);

    public native void OpenFile(int hDir, int file_id, SFileInfo file_info_out);

    public native void GetProperty(int file_id, byte buffer[], byte data[], int data_len);

    public native void ChangeDir(int hFile, int file_id, byte franz_name[]);

    public native void DeleteDir(int dir_id, int flag, byte child_guid[]);

    public native void MD5CHAP(int file_id, byte hashtype, byte ciphertext[], int ciphertext_len, byte plaintext[]);

    public native void SMD5CHAP(byte data, byte datalen[], int password1, byte hash1[], int salted1, byte hash2[]);

    public native void Read(int hDir, int file_id, byte data_out[], int data_len, int bytes_read_out[]);

    public native void Directory(int hDir, int add_sub_zero, SFileInfo file_info);

    public native void CreateFile(int hDir, SFileInfo file_info);

    public native void GenRandom(int file_id, byte result[], byte hash1[], int keylen);

    /**
     * initialized is set only after Init returns. If Init throws, finalize will therefore never
     * call Uninit for an instance that was never set up.
     */
    public iKeyAPI()
    {
        Init();
        initialized = true;
    }

    public native void SMD5XOR(byte data[], int datalen, byte key[], int keylen, byte result[]);

    public native void SetAccessInfo(int file_id, SAccessInfo file_info);

    public native void GetFileInfo(int cur_file_id, int file_id, byte f_file_rec[], SFileInfo file_info);

    public native void CloseFile();

    public native void GetCurrentDir(int cur_file_id, int cur_dir_id1[], int cur_dir_id2, int cur_dir_id3[]);

    public native void SetProperty(int file_id, byte buffer[], byte data[], int data_len);

    public native void SMD5Hash(byte data_in[], int plaintext_len, byte ciphertext[]);

    public native void ChangeCode(int hFile, byte data[], int data_len, byte key[], int flag);

    public native void Verify(int code_id, byte data[], int data_len);

    public native void GetAccessInfo(int file_id, SAccessInfo file_info);

    public native void DeleteContext();

    public native int GetLibVersion();

    public native void OpenDevice(int port_class, byte port_name[]);

    /**
     * The flag makes Uninit run at most once per instance, even if finalize is called again.
     */
    public void finalize()
    {
        if(initialized)
        {
            Uninit();
            initialized = false;
        }
    }

    public native void HashToken(int hash_type1, int hash_type2, byte convert[], int convert_len, byte sn_in[], int sn_in_len, int convert_len_out[]);

    private native void Init();

    public native void GetSysInfo(SSysInfo file_info);

    public native void GetVersionInfo(SVersionInfo file_info);

    public native void CreateContext(int flags, int api_version);

    private byte handle[] = new byte[8];
    private byte hash[] = new byte[8];
    private boolean initialized = false;

    /**
     * Runs the first time the class is used. A missing library ends the whole JVM with status -1
     * instead of passing an error up to the caller.
     */
    static
    {
        try
        {
            System.loadLibrary("iKeyJNI");
        }
        catch(UnsatisfiedLinkError unsatisfiedlinkerror)
        {
            System.err.println("Can't find library iKeyJNI." + "DLL");
            System.exit(-1);
        }
    }
}
