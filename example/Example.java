import java.util.Arrays;
import syberia.*;

/**
 * Opens the token, verifies PIN as the user PIN, stores TEXT in a new data file and prints what
 * it reads back, then has the token answer a random challenge with HMAC under a key file and
 * prints whether CoHash agrees.
 */
public class Example
{
    public static void main(String args[])
    {
        IiKey key = new CoiKey();
        try
        {
            key.CreateContext(0, iKeyFlag.IKEY_API_VERSION);
            key.OpenDevice(iKeyFlag.IKEY_OPEN_FIRST, null);
            // The length is the byte count of the encoded PIN, so a PIN with multi-byte characters
            // is passed whole.
            key.Verify(iKeyFlag.IKEY_VERIFY_USER_PIN, args[0].getBytes(), args[0].getBytes().length);

            byte text[] = args[1].getBytes(), back[] = new byte[text.length];
            int count[] = new int[1];
            create(key, iKeyFlag.IKEY_FILETYPE_DATA, text);
            // Offset 0 of the file left open by create. count[0] gets the number of bytes actually
            // read, and only that many are printed.
            key.Read(0, 0, back, back.length, count);
            System.out.println("Read back: " + new String(back, 0, count[0]));

            byte secret[] = "example key".getBytes(), random[] = new byte[16];
            byte answer[] = new byte[16], expected[] = new byte[16];
            // Creating the key file also opens it, so no later call in this method refers to the
            // data file.
            int id = create(key, iKeyFlag.IKEY_FILETYPE_KEY, secret);
            // Fills random and puts the HMAC of random, keyed by the key file's content, into
            // answer.
            key.GenRandom(id, random, answer, iKeyFlag.IKEY_HASH_MD5_HMAC);
            // The null challenge and output skip the second HMAC, so only expected is written.
            new CoHash().MD5HMAC(random, random.length, secret, secret.length, null, expected, null);
            System.out.println("CoHash agrees with the token's answer: " + Arrays.equals(answer, expected));
        }
        catch(ComFailException e)
        {
            System.out.println("Failed: 0x" + Integer.toHexString(e.getHResult()));
            System.exit(1);
        }
    }

    /** A new file holding data, left open. */
    private static int create(IiKey key, int type, byte data[])
    {
        SFileInfo info = new SFileInfo();
        info.lFileSize = data.length;
        info.chFileType = (byte)type;
        info.chReadAccess = info.chWriteAccess = info.chCryptAccess = iKeyFlag.IKEY_ACCESS_USER;
        // The auto ID is written into info.lId, which OpenFile and the return value use.
        key.CreateFile(iKeyFlag.IKEY_CREATE_AUTO_ID, info);
        // Read and Write with 0 act on the open file. A file that is only created is refused with
        // RB_INVALID_FILE_SELECTED.
        key.OpenFile(0, info.lId, info);
        key.Write(0, 0, data, data.length, new int[1]);
        return info.lId;
    }
}
