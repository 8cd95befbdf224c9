package syberia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CoiKeyTest
{
    private final IiKey key = new CoiKey();

    static void assertFails(int code, Executable call)
    {
        assertEquals(code, assertThrows(ComFailException.class, call).getHResult());
    }

    @Test
    void createContextTakesOnlyTheApiVersion()
    {
        assertFails(iKeyFlag.RB_INVALID_API_VERSION, () -> key.CreateContext(0, iKeyFlag.IKEY_API_VERSION + 1));
        key.CreateContext(0, iKeyFlag.IKEY_API_VERSION);
    }
}
