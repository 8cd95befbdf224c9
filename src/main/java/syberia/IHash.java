/*
 * Contract for four MD5 operations on caller-supplied buffers. Inputs come with explicit lengths,
 * and every method is void, so results go into arrays the caller provides.
 */
package syberia;

public interface IHash
{
    public abstract void MD5HMAC(byte data[], int datalen, byte key[], int keylen, byte chal[], byte result[], byte hmac1[]);
    public abstract void MD5XOR(byte data[], int datalen, byte key[], int keylen, byte result[]);
    public abstract void MD5Hash(byte data[], int datalen, byte digest[]);
    public abstract void MD5CHAP(byte id, byte password[], int passlen, byte chal[], int chalen, byte result[]);
}
