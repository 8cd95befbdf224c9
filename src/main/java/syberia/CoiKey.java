package syberia;

/**
 * Forwards every call unchanged to its own iKeyAPI. Nothing here checks arguments or lengths, so
 * array sizes and length arguments must agree before the call.
 */
public class CoiKey implements IiKey
{

    public void CreateContext(int flags, int api_version)
    {
        iKey.CreateContext(flags, api_version);
    }

    public void CreateDir(int file_id, byte franz_name[], byte child_guid[], SDirInfo dir_info)
    {
        iKey.CreateDir(file_id, franz_name, child_guid, dir_info);
    }

    public void Cleanup(int hFile)
    {
        iKey.Cleanup(hFile);
    }

    public void MD5HMAC(int file_id, int plaintext_len, byte ciphertext[], int ciphertext_len, byte plaintext[])
    {
        iKey.MD5HMAC(file_id, plaintext_len, ciphertext, ciphertext_len, plaintext);
    }

    public void CloseDevice()
    {
        iKey.CloseDevice();
    }

    public void ResetSecurityState(int file_id)
    {
        iKey.ResetSecurityState(file_id);
    }

    public void Write(int counter_id, int dataLen, byte buffer[], int buffer_len, int data[])
    {
        iKey.Write(counter_id, dataLen, buffer, buffer_len, data);
    }

    public void Decrement( int hFile, int num_to_subtract )
    {
        iKey.Decrement( hFile, num_to_subtract );
    }

    public void DeleteFile( int hDir, int file_id )
    {
        iKey.DeleteFile( hDir, file_id );
    }

    public void OpenFile( int hDir, int file_id, SFileInfo file_info_out)
    {
        iKey.OpenFile( hDir, file_id, file_info_out );
    }

    public void GetProperty(int file_id, byte buffer[], byte data[], int data_len)
    {
        iKey.GetProperty(file_id, buffer, data, data_len);
    }

    public void ChangeDir(int hFile, int file_id, byte franz_name[])
    {
        iKey.ChangeDir(hFile, file_id, franz_name);
    }

    public void DeleteDir(int dir_id, int flag, byte child_guid[])
    {
        iKey.DeleteDir(dir_id, flag, child_guid);
    }

    public void MD5CHAP(int file_id, byte hashtype, byte ciphertext[], int ciphertext_len, byte plaintext[])
    {
        iKey.MD5CHAP(file_id, hashtype, ciphertext, ciphertext_len, plaintext);
    }

    /**
     * Java passes ints by value, so the count comes back only through an array such as
     * bytes_read_out.
     */
    public void Read(int hDir, int file_id, byte data_out[], int data_len, int bytes_read_out[])
    {
        iKey.Read(hDir, file_id, data_out, data_len, bytes_read_out);
    }

    public void Directory(int hDir, int add_sub_zero, SFileInfo file_info)
    {
        iKey.Directory(hDir, add_sub_zero, file_info);
    }

    public void CreateFile(int hDir, SFileInfo file_info)
    {
        iKey.CreateFile(hDir, file_info);
    }

    public void GenRandom(int hDir, byte ciphertext[], byte plaintext[], int hash_type)
    {
        iKey.GenRandom(hDir, ciphertext, plaintext, hash_type);
    }

    private iKeyAPI iKey;

    /**
     * Creating the iKeyAPI runs its native Init. If the iKeyJNI library cannot be loaded, the
     * whole process exits instead of throwing an exception.
     */
    public CoiKey()
    {
        iKey = new iKeyAPI();
    }

    public void SetAccessInfo(int file_id, SAccessInfo file_info)
    {
        iKey.SetAccessInfo(file_id, file_info);
    }

    public void GetFileInfo(int cur_file_id, int file_id, byte f_file_rec[], SFileInfo file_info)
    {
        iKey.GetFileInfo(cur_file_id, file_id, f_file_rec, file_info);
    }

    public void CloseFile()
    {
        iKey.CloseFile();
    }

    /**
     * Only cur_dir_id1 and cur_dir_id3 are arrays and can carry values back; cur_dir_id2 is passed
     * in by value.
     */
    public void GetCurrentDir(int cur_file_id, int cur_dir_id1[], int cur_dir_id2, int cur_dir_id3[])
    {
        iKey.GetCurrentDir(cur_file_id, cur_dir_id1, cur_dir_id2, cur_dir_id3);
    }

    public void SetProperty(int file_id, byte buffer[], byte data[], int data_len)
    {
        iKey.SetProperty(file_id, buffer, data, data_len);
    }

    public void ChangeCode(int hFile, byte data[], int data_len, byte key[], int flag)
    {
        iKey.ChangeCode(hFile, data, data_len, key, flag);
    }

    public void Verify(int code_id, byte data[], int data_len)
    {
        iKey.Verify(code_id, data, data_len);
    }

    public void GetAccessInfo(int file_id, SAccessInfo file_info)
    {
        iKey.GetAccessInfo(file_id, file_info);
    }

    public void DeleteContext()
    {
        iKey.DeleteContext();
    }

    /**
     * GetLibVersion and GetDriverVersion are the only calls here that return a value. Other
     * results come back through the arrays and structure objects passed in.
     */
    public int GetLibVersion()
    {
        return iKey.GetLibVersion();
    }

    public void OpenDevice(int port_class, byte port_name[])
    {
        iKey.OpenDevice(port_class, port_name);
    }

    /**
     * convert_len_out is an array so that a length can be handed back through it.
     */
    public void HashToken(int hash_type1, int hash_type2, byte convert[], int convert_len, byte sn_in[], int sn_in_len, int convert_len_out[])
    {
        iKey.HashToken(hash_type1, hash_type2, convert, convert_len, sn_in, sn_in_len, convert_len_out);
    }

    public void GetVersionInfo(SVersionInfo file_info)
    {
        iKey.GetVersionInfo(file_info);
    }

    public void GetSysInfo(SSysInfo file_info)
    {
        iKey.GetSysInfo(file_info);
    }

    public int GetDriverVersion()
    {
        return iKey.GetDriverVersion();
    }

    /**
     * The S-prefixed methods reach the same natives that CoHash uses, but through this class's own
     * iKeyAPI instance.
     */
    public void SMD5HMAC(byte data[], int datalen, byte key[], int keylen, byte chal[], byte result[], byte hmac1[])
    {
        iKey.SMD5HMAC(data, datalen, key, keylen, chal, result, hmac1);
    }

    public void SMD5CHAP(byte id, byte data[], int datalen, byte key[], int keylen, byte result[])
    {
        iKey.SMD5CHAP(id, data, datalen, key, keylen, result);
    }

    public void SMD5XOR(byte data[], int datalen, byte key[], int keylen, byte result[])
    {
        iKey.SMD5XOR(data, datalen, key, keylen, result);
    }

    public void SMD5Hash(byte data[], int datalen, byte digest[])
    {
        iKey.SMD5Hash(data, datalen, digest);
    }
}
