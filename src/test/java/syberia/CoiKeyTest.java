/*
 * Tests session setup, properties and PIN handling on a CoiKey, and shares helpers that
 * CoiKeyFilesTest imports. A session must take CreateContext with exactly IKEY_API_VERSION before
 * OpenDevice, and device calls fail before that. The PIN tests follow the user PIN counter through
 * wrong, right, exhausted and officer-unblocked states, with "1234" as the user PIN and "87654321"
 * as the officer PIN.
 */
package syberia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static syberia.iKeyFlag.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CoiKeyTest
{
    /**
     * Passes only when the call throws ComFailException whose HResult equals code. Any other
     * exception, or none, fails the test.
     */
    static void assertFails(int code, Executable call)
    {
        assertEquals(code, assertThrows(ComFailException.class, call).getHResult());
    }

    /** A new session on the token, opened as a program opens it. */
    static IiKey open()
    {
        IiKey key = new CoiKey();
        key.CreateContext(0, IKEY_API_VERSION);
        key.OpenDevice(IKEY_OPEN_FIRST, null);
        return key;
    }

    static void verify(IiKey key, int which, String pin)
    {
        key.Verify(which, pin.getBytes(), pin.length());
    }

    private static int pinCounter(IiKey key)
    {
        SAccessInfo info = new SAccessInfo();
        // The counter is read at the root (IKEY_SCOPE_MF) scope.
        key.GetAccessInfo(IKEY_SCOPE_MF, info);
        return info.chCurPinCounter;
    }

    @Test
    void createContextTakesOnlyTheApiVersion()
    {
        IiKey key = new CoiKey();
        assertFails(RB_INVALID_API_VERSION, () -> key.CreateContext(0, IKEY_API_VERSION + 1));
        key.CreateContext(0, IKEY_API_VERSION);
    }

    @Test
    void openDeviceGivesItsVersionInfo()
    {
        IiKey key = open();
        SVersionInfo info = new SVersionInfo();
        key.GetVersionInfo(info);
        assertEquals(key.GetDriverVersion(), info.lDriverVersion);
    }

    @Test
    void deviceCallsNeedAContextAndAnOpenDevice()
    {
        IiKey key = new CoiKey();
        assertFails(RB_INVALID_COMMAND, () -> key.OpenDevice(IKEY_OPEN_FIRST, null));
        key.CreateContext(0, IKEY_API_VERSION);
        // OPEN_NEXT with no earlier OPEN_FIRST finds no unit. GetVersionInfo then fails because no
        // device is open.
        assertFails(RB_UNIT_NOT_FOUND, () -> key.OpenDevice(IKEY_OPEN_NEXT, null));
        assertFails(RB_INVALID_COMMAND, () -> key.GetVersionInfo(new SVersionInfo()));
    }

    @Test
    void friendlyNameIsReadBackAndUnknownPropertiesAreRefused()
    {
        IiKey key = open();
        byte name[] = new byte[IKEY_FRIENDLY_NAME_SIZE];
        key.SetProperty(IKEY_PROP_FRIENDLY_NAME, null, "token".getBytes(), 5);
        key.GetProperty(IKEY_PROP_FRIENDLY_NAME, null, name, name.length);
        key.SetProperty(IKEY_PROP_FRIENDLY_NAME, null, name, 0);
        // The 5 name bytes come back zero-padded to IKEY_FRIENDLY_NAME_SIZE, as filled by
        // GetProperty before the zero-length set.
        assertArrayEquals(Arrays.copyOf("token".getBytes(), IKEY_FRIENDLY_NAME_SIZE), name);
        assertFails(RB_INVALID_PARAMETER, () -> key.GetProperty(99, null, name, 4));
    }

    @Test
    void wrongUserPinLowersTheCounterAndTheRightOneRestoresIt()
    {
        IiKey key = open();
        assertFails(RB_ACCESS_DENIED, () -> verify(key, IKEY_VERIFY_USER_PIN, "4321"));
        // One wrong PIN takes the counter from 5 to 4, and a right PIN sets it back to 5.
        assertEquals(4, pinCounter(key));
        verify(key, IKEY_VERIFY_USER_PIN, "1234");
        assertEquals(5, pinCounter(key));
    }

    @Test
    void pinHashedWithTheSerialNumberVerifiesUnhashed()
    {
        IiKey key = open();
        byte serial[] = new byte[8];
        // The buffer is 16 bytes although the PIN is 4, because HashToken writes its result into
        // it and reports the length. Verify with IKEY_VERIFY_NO_HASH then takes that result as is.
        byte pin[] = Arrays.copyOf("1234".getBytes(), 16);
        int length[] = new int[1];
        key.GetProperty(IKEY_PROP_SERNUM, null, serial, serial.length);
        key.HashToken(IKEY_HASH_MD5_HMAC, 0, pin, 4, serial, serial.length, length);
        key.Verify(IKEY_VERIFY_USER_PIN | IKEY_VERIFY_NO_HASH, pin, length[0]);
        assertFails(RB_INVALID_PARAMETER, () -> key.HashToken(99, 0, pin, 4, serial, serial.length, length));
    }

    @Test
    void changeCodeChangesTheUserPin()
    {
        IiKey key = open();
        verify(key, IKEY_VERIFY_USER_PIN, "1234");
        key.ChangeCode(IKEY_CHANGE_USER_PIN, "5678".getBytes(), 4, null, 0);
        assertFails(RB_ACCESS_DENIED, () -> verify(key, IKEY_VERIFY_USER_PIN, "1234"));
        verify(key, IKEY_VERIFY_USER_PIN, "5678");
        // Sets the PIN back to 1234, the PIN the other tests verify with.
        key.ChangeCode(IKEY_CHANGE_USER_PIN, "1234".getBytes(), 4, null, 0);
    }

    @Test
    void expiredUserPinWaitsForTheOfficersUnblock()
    {
        IiKey key = open();
        for(int i = 0; i < 5; i++)
        {
            assertFails(RB_ACCESS_DENIED, () -> verify(key, IKEY_VERIFY_USER_PIN, "4321"));
        }
        // After five wrong tries even the right PIN gives RB_PIN_EXPIRED. Unblocking is refused
        // until the officer PIN is verified, and it then sets the new user PIN.
        assertFails(RB_PIN_EXPIRED, () -> verify(key, IKEY_VERIFY_USER_PIN, "1234"));
        assertFails(RB_ACCESS_DENIED, () -> key.ChangeCode(IKEY_UNBLOCK_USER_PIN, "1234".getBytes(), 4, null, 0));
        verify(key, IKEY_VERIFY_SO_PIN, "87654321");
        key.ChangeCode(IKEY_UNBLOCK_USER_PIN, "1234".getBytes(), 4, null, 0);
        verify(key, IKEY_VERIFY_USER_PIN, "1234");
    }

    @Test
    void setAccessInfoNeedsTheOfficer()
    {
        IiKey key = open();
        verify(key, IKEY_VERIFY_USER_PIN, "1234");
        // A verified user PIN is not enough to change access info at the root scope.
        assertFails(RB_ACCESS_DENIED, () -> key.SetAccessInfo(IKEY_SCOPE_MF, new SAccessInfo()));
    }
}
