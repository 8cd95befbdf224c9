/*
 * Checks CoHash's MD5 helpers through IHash against fixed digests and against
 * java.security.MessageDigest: plain MD5, HMAC with its optional challenge answer, CHAP, and the
 * XOR form. The 16-byte digest field is reused as the output buffer by each call in a test.
 */
package syberia;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CoHashTest
{
    private final IHash hash = new CoHash();
    private final byte digest[] = new byte[16];

    @Test
    void md5HashesText()
    {
        hash.MD5Hash("abc".getBytes(US_ASCII), 3, digest);
        assertArrayEquals(HexFormat.of().parseHex("900150983cd24fb0d6963f7d28e17f72"), digest);
    }

    @Test
    void hmacFollowsRfc2202AndAnswersTheChallenge()
    {
        byte data[] = "what do ya want for nothing?".getBytes(US_ASCII);
        byte chal[] = "0123456789abcdef".getBytes(US_ASCII);
        byte hmac1[] = new byte[16];
        byte expected[] = new byte[16];
        // Passing a challenge makes this call also fill hmac1. The next lines require it to equal
        // a separate HMAC of the challenge under the same key.
        hash.MD5HMAC(data, data.length, "Jefe".getBytes(US_ASCII), 4, chal, digest, hmac1);
        assertArrayEquals(HexFormat.of().parseHex("750c783e6ab0b503eaa86e310a5db738"), digest);
        hash.MD5HMAC(chal, 16, "Jefe".getBytes(US_ASCII), 4, null, expected, null);
        assertArrayEquals(expected, hmac1);
    }

    @Test
    void chapAndXorMatchMessageDigest() throws Exception
    {
        byte password[] = "secret".getBytes(US_ASCII);
        byte chal[] = "challenge".getBytes(US_ASCII);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update((byte)7);
        md5.update(password);
        // CHAP must equal MD5 over the id byte, then the password, then the challenge, which is
        // the order fed to md5 above.
        hash.MD5CHAP((byte)7, password, password.length, chal, chal.length, digest);
        assertArrayEquals(md5.digest(chal), digest);

        // MessageDigest.digest resets the digest, so this call hashes the challenge alone, without
        // the id byte and password fed in earlier.
        byte expected[] = md5.digest(chal);
        for(int i = 0; i < 16; i++)
        {
            // The password repeats across the 16 bytes. With the 6-byte "secret", byte 6 takes
            // password byte 0 again.
            expected[i] ^= password[i % password.length];
        }
        hash.MD5XOR(chal, chal.length, password, password.length, digest);
        assertArrayEquals(expected, digest);
    }
}
