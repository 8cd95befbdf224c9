/*
 * Drives the token's directory and file calls through one session per test instance, each test
 * working in a fresh directory with the user PIN verified. The helpers create files with user-only
 * access, and openWith also opens the file and writes it. Data and counter calls that pass 0 as
 * the first argument then act on the file left open. The tests cover lookup by name and GUID,
 * listing, free-space accounting, offset reads and writes, counter decrement, and hashes computed
 * on the token against CoHash.
 */
package syberia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static syberia.CoiKeyTest.assertFails;
import static syberia.iKeyFlag.*;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoiKeyFilesTest
{
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so every test gets its
     * own session from CoiKeyTest.open.
     */
    private final IiKey key = CoiKeyTest.open();
    private final int count[] = new int[1];

    /** Each test works in a new dir of its own, with the user PIN verified. */
    @BeforeEach
    void newDir()
    {
        SDirInfo dir = new SDirInfo();
        CoiKeyTest.verify(key, IKEY_VERIFY_USER_PIN, "1234");
        key.CreateDir(IKEY_CREATE_AUTO_ID, null, null, dir);
        key.ChangeDir(IKEY_DIR_BY_ID, dir.lId, null);
    }

    /**
     * Creates the file without opening it. With IKEY_CREATE_AUTO_ID the token picks the id and
     * stores it in info.lId, which callers read back.
     */
    private SFileInfo create(int type, int size)
    {
        SFileInfo info = new SFileInfo();
        info.lFileSize = size;
        info.chFileType = (byte)type;
        info.chReadAccess = info.chWriteAccess = info.chCryptAccess = IKEY_ACCESS_USER;
        key.CreateFile(IKEY_CREATE_AUTO_ID, info);
        return info;
    }

    /** A new file holding data, left open. */
    private int openWith(int type, byte data[])
    {
        SFileInfo info = create(type, data.length);
        key.OpenFile(0, info.lId, info);
        key.Write(0, 0, data, data.length, count);
        return info.lId;
    }

    @Test
    void dirsAreFoundByNameAndGuidAndDeletedWithWhatTheyHold()
    {
        byte name[] = "app".getBytes(), guid[] = "0123456789abcdef".getBytes();
        int id[] = new int[1], parent[] = new int[1];
        SDirInfo dir = new SDirInfo();
        // Moving to the root first creates "app" under the root rather than in the test's own
        // directory. The parent checks below depend on this and expect root id 0.
        key.ChangeDir(IKEY_DIR_FROM_MF, 0, null);
        key.CreateDir(IKEY_CREATE_AUTO_ID, name, guid, dir);
        key.ChangeDir(IKEY_DIR_BY_NAME, 0, name);
        key.GetCurrentDir(0, id, 0, parent);
        assertEquals(dir.lId, id[0]);
        assertEquals(0, parent[0]);
        key.ChangeDir(IKEY_DIR_TO_PARENT, 0, null);
        key.GetCurrentDir(0, id, 0, parent);
        assertEquals(0, id[0]);
        key.ChangeDir(IKEY_DIR_BY_GUID, 0, guid);
        create(IKEY_FILETYPE_DATA, 1);
        key.ChangeDir(IKEY_DIR_FROM_MF, 0, null);
        // Deletion without IKEY_DELETE_RECURSIVE is refused because the directory holds the file
        // created above. The recursive flag removes both.
        assertFails(RB_ACCESS_DENIED, () -> key.DeleteDir(IKEY_DIR_BY_GUID, 0, guid));
        key.DeleteDir(IKEY_DIR_BY_GUID | IKEY_DELETE_RECURSIVE, 0, guid);
        assertFails(RB_DIR_NOT_FOUND, () -> key.ChangeDir(IKEY_DIR_BY_NAME, 0, name));
    }

    @Test
    void filesAreListedAndDeletedAndTakeTheirSizeOfMemory()
    {
        SSysInfo before = new SSysInfo(), after = new SSysInfo();
        SFileInfo info = new SFileInfo();
        key.GetSysInfo(before);
        SFileInfo data = create(IKEY_FILETYPE_DATA, 100), counter = create(IKEY_FILETYPE_COUNTER, 4);
        key.GetSysInfo(after);
        // Free space drops by exactly 100 + 4 = 104, the two file sizes, with no further overhead
        // seen.
        assertEquals(before.lFreeSpace - 104, after.lFreeSpace);
        // Directory walks the current directory in creation order: OPEN_FIRST gives the data file,
        // OPEN_NEXT the counter, and a third step fails with RB_ITEM_NOT_FOUND.
        key.Directory(IKEY_OPEN_FIRST, 0, info);
        assertEquals(data.lId, info.lId);
        key.Directory(IKEY_OPEN_NEXT, 0, info);
        assertEquals(counter.lId, info.lId);
        assertFails(RB_ITEM_NOT_FOUND, () -> key.Directory(IKEY_OPEN_NEXT, 0, info));
        key.GetFileInfo(0, data.lId, null, info);
        assertEquals(100, info.lFileSize);
        // All three rights are granted because each was set to IKEY_ACCESS_USER and the user PIN
        // is verified.
        assertEquals(IKEY_ACCESS_READ | IKEY_ACCESS_WRITE | IKEY_ACCESS_CRYPT, info.chGrantedAccess);
        key.DeleteFile(0, data.lId);
        assertFails(RB_FILE_NOT_FOUND, () -> key.GetFileInfo(0, data.lId, null, info));
    }

    @Test
    void fileCallsRefuseWhatTheTokenCannotDo()
    {
        SFileInfo info = create(IKEY_FILETYPE_DATA, 1);
        SSysInfo sys = new SSysInfo();
        int id = info.lId;
        // Without IKEY_CREATE_AUTO_ID the id already in info is reused, and that file exists.
        assertFails(RB_ALREADY_EXISTS, () -> key.CreateFile(0, info));
        key.GetSysInfo(sys);
        info.lFileSize = sys.lFreeSpace + 1;
        assertFails(RB_NOT_ENOUGH_MEMORY, () -> key.CreateFile(IKEY_CREATE_AUTO_ID, info));
        // create does not open the file, so there is no selected file to read. MD5HMAC on the data
        // file's id is refused with the same code.
        assertFails(RB_INVALID_FILE_SELECTED, () -> key.Read(0, 0, new byte[1], 1, count));
        assertFails(RB_INVALID_FILE_SELECTED, () -> key.MD5HMAC(id, 0, new byte[1], 1, new byte[16]));
        assertFails(RB_FILE_NOT_FOUND, () -> key.MD5HMAC(id + 1, 0, new byte[1], 1, new byte[16]));
        // Resetting the security state drops the verified PIN, so user-access creation is then
        // refused.
        key.ResetSecurityState(0);
        assertFails(RB_ACCESS_DENIED, () -> create(IKEY_FILETYPE_DATA, 1));
    }

    @Test
    void writtenBytesAreReadBackAtTheirOffset()
    {
        byte data[] = "hello".getBytes(), back[] = new byte[8];
        openWith(IKEY_FILETYPE_DATA, new byte[8]);
        key.Write(0, 3, data, data.length, count);
        // Reading from offset 3 of an 8-byte file stops at its end, so count is 8 - 3 = 5 despite
        // the 8-byte buffer.
        key.Read(0, 3, back, back.length, count);
        assertEquals(5, count[0]);
        assertArrayEquals(data, Arrays.copyOf(back, 5));
        // Offset 4 plus 5 bytes needs 9 bytes, one past the file's size of 8.
        assertFails(RB_INPUT_TOO_LONG, () -> key.Write(0, 4, data, data.length, count));
    }

    @Test
    void decrementCountsDownToZero()
    {
        byte value[] = new byte[4];
        openWith(IKEY_FILETYPE_COUNTER, new byte[] {3, 0, 0, 0});
        key.Decrement(0, 2);
        key.Read(0, 0, value, 4, count);
        // The count is held in the first byte here: 3 - 2 leaves 1 there.
        assertEquals(1, value[0]);
        key.Decrement(0, 2);
        key.Read(0, 0, value, 4, count);
        // Decrementing 1 by 2 does not fail; it leaves all four bytes zero. Only a decrement at
        // zero is refused.
        assertArrayEquals(new byte[4], value);
        assertFails(RB_ALREADY_ZERO, () -> key.Decrement(0, 1));
    }

    @Test
    void onTokenHashesMatchCoHash()
    {
        IHash hash = new CoHash();
        byte secret[] = "key in the token".getBytes(), data[] = "data".getBytes();
        byte random[] = new byte[16], onToken[] = new byte[16], onHost[] = new byte[16];
        // A key-type file holding the secret lets the token's MD5HMAC, MD5CHAP and GenRandom use
        // it as the key, with results matching CoHash given the same secret.
        int id = openWith(IKEY_FILETYPE_KEY, secret);
        key.MD5HMAC(id, 0, data, data.length, onToken);
        hash.MD5HMAC(data, data.length, secret, secret.length, null, onHost, null);
        assertArrayEquals(onHost, onToken);
        key.MD5CHAP(id, (byte)9, data, data.length, onToken);
        hash.MD5CHAP((byte)9, secret, secret.length, data, data.length, onHost);
        assertArrayEquals(onHost, onToken);
        // GenRandom fills random and answers it with HMAC under the key file. The final check
        // requires the random bytes not to be all zero.
        key.GenRandom(id, random, onToken, IKEY_HASH_MD5_HMAC);
        hash.MD5HMAC(random, random.length, secret, secret.length, null, onHost, null);
        assertArrayEquals(onHost, onToken);
        assertFalse(Arrays.equals(new byte[16], random));
    }
}
