/*
 * Implements IiKey by forwarding every call, with the same arguments in the same order, to one
 * private iKeyAPI created in the constructor; no method adds checks, conversions or state of its
 * own. Values reach the caller only through the arrays and structure objects it passes in, plus
 * the int returned by GetLibVersion and GetDriverVersion. The four S-prefixed hash methods reach
 * the same native calls that CoHash uses. Because each CoiKey builds its own iKeyAPI, each
 * instance runs its own native Init and may run its own Uninit when that object is finalized.
 */
package syberia;

public class CoiKey implements IiKey
{

    public void CreateContext(int flags, int api_version)
    {
        iKey.CreateContext(flags, api_version);
    }

    public void CreateDir(int flags, byte app_name[], byte child_guid[], SDirInfo dir_info)
    {
        iKey.CreateDir(flags, app_name, child_guid, dir_info);
    }

    public void Cleanup(int flags)
    {
        iKey.Cleanup(flags);
    }

    public void MD5HMAC(int file_id, int result_len, byte data[], int data_len, byte result[])
    {
        iKey.MD5HMAC(file_id, result_len, data, data_len, result);
    }

    public void CloseDevice()
    {
        iKey.CloseDevice();
    }

    public void ResetSecurityState(int flags)
    {
        iKey.ResetSecurityState(flags);
    }

    /**
     * bytes_written_out is an int array rather than an int because a Java method can pass a value
     * back to its caller only through an object the caller holds.
     */
    public void Write(int flags, int offset, byte data_in[], int data_len, int bytes_written_out[])
    {
        iKey.Write(flags, offset, data_in, data_len, bytes_written_out);
    }

    public void Decrement(int flags, int num_to_subtract)
    {
        iKey.Decrement(flags, num_to_subtract);
    }

    public void DeleteFile(int flags, int file_id)
    {
        iKey.DeleteFile(flags, file_id);
    }

    /**
     * file_info_out is an SFileInfo the caller allocates; since the method returns nothing, any
     * result can only land in that object's public fields.
     */
    public void OpenFile(int flags, int file_id, SFileInfo file_info_out)
    {
        iKey.OpenFile(flags, file_id, file_info_out);
    }

    public void GetProperty(int property, byte buffer[], byte data[], int data_len)
    {
        iKey.GetProperty(property, buffer, data, data_len);
    }

    public void ChangeDir(int flags, int dir_id, byte app_name[])
    {
        iKey.ChangeDir(flags, dir_id, app_name);
    }

    public void DeleteDir(int flags, int dir_id, byte child_guid[])
    {
        iKey.DeleteDir(flags, dir_id, child_guid);
    }

    public void MD5CHAP(int file_id, byte id, byte data[], int data_len, byte result[])
    {
        iKey.MD5CHAP(file_id, id, data, data_len, result);
    }

    /**
     * As with Write, any count comes back only through the int array, and data_out is a
     * caller-allocated buffer passed through as is.
     */
    public void Read(int flags, int offset, byte data_out[], int data_len, int bytes_read_out[])
    {
        iKey.Read(flags, offset, data_out, data_len, bytes_read_out);
    }

    public void Directory(int flags, int reserved, SFileInfo file_info)
    {
        iKey.Directory(flags, reserved, file_info);
    }

    public void CreateFile(int flags, SFileInfo file_info)
    {
        iKey.CreateFile(flags, file_info);
    }

    public void GenRandom(int file_id, byte random[], byte result[], int hash_type)
    {
        iKey.GenRandom(file_id, random, result, hash_type);
    }

    /**
     * Set once in the constructor, so this CoiKey always works through the same iKeyAPI and that
     * object's private handle and hash buffers.
     */
    private iKeyAPI iKey;

    /**
     * Creating iKeyAPI first runs its static library load and then its native Init; if the iKeyJNI
     * library is missing, the JVM exits and this constructor never returns.
     */
    public CoiKey()
    {
        iKey = new iKeyAPI();
    }

    public void SetAccessInfo(int scope, SAccessInfo access_info)
    {
        iKey.SetAccessInfo(scope, access_info);
    }

    public void GetFileInfo(int flags, int file_id, byte f_file_rec[], SFileInfo file_info)
    {
        iKey.GetFileInfo(flags, file_id, f_file_rec, file_info);
    }

    public void CloseFile()
    {
        iKey.CloseFile();
    }

    /**
     * Only dir_id and parent_id are arrays and can carry values back; reserved is passed in by
     * value.
     */
    public void GetCurrentDir(int flags, int dir_id[], int reserved, int parent_id[])
    {
        iKey.GetCurrentDir(flags, dir_id, reserved, parent_id);
    }

    public void SetProperty(int property, byte buffer[], byte data[], int data_len)
    {
        iKey.SetProperty(property, buffer, data, data_len);
    }

    public void ChangeCode(int code_id, byte data[], int data_len, byte key[], int flag)
    {
        iKey.ChangeCode(code_id, data, data_len, key, flag);
    }

    public void Verify(int code_id, byte data[], int data_len)
    {
        iKey.Verify(code_id, data, data_len);
    }

    public void GetAccessInfo(int scope, SAccessInfo access_info)
    {
        iKey.GetAccessInfo(scope, access_info);
    }

    public void DeleteContext()
    {
        iKey.DeleteContext();
    }

    /**
     * One of only two methods here with a return value; the native int is handed back unchanged.
     */
    public int GetLibVersion()
    {
        return iKey.GetLibVersion();
    }

    public void OpenDevice(int flags, byte port_name[])
    {
        iKey.OpenDevice(flags, port_name);
    }

    /**
     * The lengths that reach the native call are convert_len and sn_in_len as passed, not the
     * array sizes; convert_len_out is the array through which a length can come back.
     */
    public void HashToken(int hash_type, int id, byte convert[], int convert_len, byte sn_in[], int sn_in_len, int convert_len_out[])
    {
        iKey.HashToken(hash_type, id, convert, convert_len, sn_in, sn_in_len, convert_len_out);
    }

    public void GetVersionInfo(SVersionInfo version_info)
    {
        iKey.GetVersionInfo(version_info);
    }

    public void GetSysInfo(SSysInfo sys_info)
    {
        iKey.GetSysInfo(sys_info);
    }

    public int GetDriverVersion()
    {
        return iKey.GetDriverVersion();
    }

    /**
     * These S-prefixed methods take no file_id, unlike MD5HMAC and MD5CHAP above. They call the
     * same native entry points that CoHash reaches under unprefixed names.
     */
    public void SMD5HMAC(byte data[], int datalen, byte key[], int keylen, byte chal[], byte result[], byte hmac1[])
    {
        iKey.SMD5HMAC(data, datalen, key, keylen, chal, result, hmac1);
    }

    public void SMD5CHAP(byte id, byte password[], int passlen, byte chal[], int chalen, byte result[])
    {
        iKey.SMD5CHAP(id, password, passlen, chal, chalen, result);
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
