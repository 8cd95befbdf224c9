/*
 * Binds Java to the iKeyJNI native library. Every device and hash operation is a native method,
 * and the only Java logic loads the library, calls Init once per object and calls Uninit at most
 * once, from finalize. The static block runs when the class is first initialized, before any
 * constructor, so every instance is created with the library already loaded. CoiKey and CoHash
 * each own one instance and call it directly, and the initialized flag lets Uninit run only after
 * Init has completed.
 */
package syberia;

public class iKeyAPI
{

    public native int GetDriverVersion();

    public native void CreateDir(int flags, byte app_name[], byte child_guid[], SDirInfo dir_info);

    public native void Cleanup(int flags);

    /**
     * Init and Uninit are private, so only the constructor and finalize can reach them.
     */
    private native void Uninit();

    public native void MD5HMAC(int file_id, int result_len, byte data[], int data_len, byte result[]);

    public native void SMD5HMAC(byte data[], int datalen, byte key[], int keylen, byte chal[], byte result[], byte hmac1[]);

    public native void CloseDevice();

    public native void ResetSecurityState(int flags);

    public native void Write(int flags, int offset, byte data_in[], int data_len, int bytes_written_out[]);

    public native void Decrement(int flags, int num_to_subtract);

    public native void DeleteFile(int flags, int file_id);

    public native void OpenFile(int flags, int file_id, SFileInfo file_info_out);

    public native void GetProperty(int property, byte buffer[], byte data[], int data_len);

    public native void ChangeDir(int flags, int dir_id, byte app_name[]);

    public native void DeleteDir(int flags, int dir_id, byte child_guid[]);

    public native void MD5CHAP(int file_id, byte id, byte data[], int data_len, byte result[]);

    public native void SMD5CHAP(byte id, byte password[], int passlen, byte chal[], int chalen, byte result[]);

    public native void Read(int flags, int offset, byte data_out[], int data_len, int bytes_read_out[]);

    public native void Directory(int flags, int reserved, SFileInfo file_info);

    public native void CreateFile(int flags, SFileInfo file_info);

    public native void GenRandom(int file_id, byte random[], byte result[], int hash_type);

    public iKeyAPI()
    {
        // Init runs before the flag is set, so if it throws, initialized stays false and finalize
        // skips Uninit for this object.
        Init();
        initialized = true;
    }

    public native void SMD5XOR(byte data[], int datalen, byte key[], int keylen, byte result[]);

    public native void SetAccessInfo(int scope, SAccessInfo access_info);

    public native void GetFileInfo(int flags, int file_id, byte f_file_rec[], SFileInfo file_info);

    public native void CloseFile();

    public native void GetCurrentDir(int flags, int dir_id[], int reserved, int parent_id[]);

    public native void SetProperty(int property, byte buffer[], byte data[], int data_len);

    public native void SMD5Hash(byte data[], int datalen, byte digest[]);

    public native void ChangeCode(int code_id, byte data[], int data_len, byte key[], int flag);

    public native void Verify(int code_id, byte data[], int data_len);

    public native void GetAccessInfo(int scope, SAccessInfo access_info);

    public native void DeleteContext();

    public native int GetLibVersion();

    public native void OpenDevice(int flags, byte port_name[]);

    /**
     * The method is public, so code can call it directly as well as the collector. Clearing
     * initialized after Uninit makes any second call do nothing.
     */
    public void finalize()
    {
        if(initialized)
        {
            Uninit();
            initialized = false;
        }
    }

    public native void HashToken(int hash_type, int id, byte convert[], int convert_len, byte sn_in[], int sn_in_len, int convert_len_out[]);

    private native void Init();

    public native void GetSysInfo(SSysInfo sys_info);

    public native void GetVersionInfo(SVersionInfo version_info);

    public native void CreateContext(int flags, int api_version);

    /**
     * Eight-byte buffers allocated with each object, so separate iKeyAPI instances never share
     * them.
     */
    private byte handle[] = new byte[8];
    private byte hash[] = new byte[8];
    private boolean initialized = false;

    /**
     * System.loadLibrary maps iKeyJNI to the platform's file name, such as iKeyJNI.dll on Windows.
     * A failed load prints a message and ends the whole JVM with status -1.
     */
    static
    {
        try
        {
            System.loadLibrary("iKeyJNI");
        }
        catch(UnsatisfiedLinkError unsatisfiedlinkerror)
        {
            System.err.println("Can't find library iKeyJNI.DLL");
            System.exit(-1);
        }
    }
}
