/*
 * Adapts IHash onto an iKeyAPI object. Each method passes its arguments unchanged to the matching
 * S-prefixed native call, so MD5HMAC goes to SMD5HMAC, and results come back only through the
 * caller's arrays.
 */
package syberia;

public class CoHash implements IHash
{

    public void MD5HMAC(byte data[], int datalen, byte key[], int keylen, byte chal[], byte result[], byte hmac1[])
    {
        iKey.SMD5HMAC(data, datalen, key, keylen, chal, result, hmac1);
    }

    /**
     * Set only in the constructor and never reassigned, so every call on one CoHash reaches the
     * same iKeyAPI instance.
     */
    private iKeyAPI iKey;

    public CoHash()
    {
        iKey = new iKeyAPI();
    }

    public void MD5XOR(byte data[], int datalen, byte key[], int keylen, byte result[])
    {
        iKey.SMD5XOR(data, datalen, key, keylen, result);
    }

    public void MD5Hash(byte data[], int datalen, byte digest[])
    {
        iKey.SMD5Hash(data, datalen, digest);
    }

    public void MD5CHAP(byte id, byte password[], int passlen, byte chal[], int chalen, byte result[])
    {
        iKey.SMD5CHAP(id, password, passlen, chal, chalen, result);
    }
}
