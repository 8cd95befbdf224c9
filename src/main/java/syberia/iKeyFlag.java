/*
 * Holds the int constants for this package: RB_ status codes, selectors and bit flags for
 * directory, file and open operations, access levels and rights, capability bits, PIN and hash
 * selectors, and property numbers. Several selector groups sit in separate bit ranges, each with a
 * mask. Values from different groups can therefore be ORed into one flags argument and split again
 * with &.
 */
package syberia;

public class iKeyFlag
{

    public static final int IKEY_API_VERSION = 512;
    /**
     * Apart from RB_SUCCESS, every RB_ value is -2146435072 plus an offset: 1 through 25 for the
     * run ending at RB_COMMAND_ABORTED, 255 for RB_INVALID_STATUS, and 16385 to 16387 for
     * RB_LIBRARY_. ComFailException.getHResult rebuilds this sum from a message, so "0x80104001"
     * gives 16385, which is RB_LIBRARY_NOT_FOUND.
     */
    public static final int RB_SUCCESS = 0;
    public static final int RB_CANNOT_OPEN_DRIVER = -2146435071;
    public static final int RB_INVALID_DRVR_VERSION = -2146435070;
    public static final int RB_INVALID_COMMAND = -2146435069;
    public static final int RB_ACCESS_DENIED = -2146435068;
    public static final int RB_ALREADY_ZERO = -2146435067;
    public static final int RB_UNIT_NOT_FOUND = -2146435066;
    public static final int RB_DEVICE_REMOVED = -2146435065;
    public static final int RB_COMMUNICATIONS_ERROR = -2146435064;
    public static final int RB_DIR_NOT_FOUND = -2146435063;
    public static final int RB_FILE_NOT_FOUND = -2146435062;
    public static final int RB_MEM_CORRUPT = -2146435061;
    public static final int RB_INTERNAL_HW_ERROR = -2146435060;
    public static final int RB_INVALID_RESP_SIZE = -2146435059;
    public static final int RB_PIN_EXPIRED = -2146435058;
    public static final int RB_ALREADY_EXISTS = -2146435057;
    public static final int RB_NOT_ENOUGH_MEMORY = -2146435056;
    public static final int RB_INVALID_PARAMETER = -2146435055;
    public static final int RB_ALIGNMENT_ERROR = -2146435054;
    public static final int RB_INPUT_TOO_LONG = -2146435053;
    public static final int RB_INVALID_FILE_SELECTED = -2146435052;
    public static final int RB_DEVICE_IN_USE = -2146435051;
    public static final int RB_INVALID_API_VERSION = -2146435050;
    public static final int RB_TIME_OUT_ERROR = -2146435049;
    public static final int RB_ITEM_NOT_FOUND = -2146435048;
    public static final int RB_COMMAND_ABORTED = -2146435047;
    public static final int RB_INVALID_STATUS = -2146434817;
    public static final int RB_LIBRARY_NOT_FOUND = -2146418687;
    public static final int RB_LIBRARY_OBSOLETE = -2146418686;
    public static final int RB_LIBRARY_MISMATCH = -2146418685;
    public static final int IKEY_SYS_TYPE1 = 1;
    public static final int IKEY_APP_NAME_SIZE = 32;
    public static final int IKEY_FRIENDLY_NAME_SIZE = 32;
    /**
     * The IKEY_DIR_BY_ selectors are 1 to 5 times 256, all inside IKEY_DIR_BY_MASK (3840, bits 8
     * to 11), so flags & 3840 recovers the selector whatever the lower bits hold.
     */
    public static final int IKEY_DIR_BY_ID = 256;
    public static final int IKEY_DIR_BY_LONG_ID = 512;
    public static final int IKEY_DIR_BY_NAME = 768;
    public static final int IKEY_DIR_BY_GUID = 1024;
    public static final int IKEY_DIR_BY_GUID_STR = 1280;
    public static final int IKEY_DIR_BY_MASK = 3840;
    public static final int IKEY_FILETYPE_UNUSED = 0;
    public static final int IKEY_FILETYPE_DIR = 1;
    public static final int IKEY_FILETYPE_DATA = 2;
    public static final int IKEY_FILETYPE_COUNTER = 3;
    public static final int IKEY_FILETYPE_KEY = 4;
    public static final int IKEY_FILETYPE_UNKNOWN = 255;
    /**
     * Access levels 0 to 3 and 7 are values, while IKEY_ACCESS_READ, WRITE and CRYPT are the
     * single bits 1, 2 and 4. IKEY_ACCESS_USER and IKEY_ACCESS_READ are both 1, so the meaning
     * depends on the field being read.
     */
    public static final int IKEY_ACCESS_ANYONE = 0;
    public static final int IKEY_ACCESS_USER = 1;
    public static final int IKEY_ACCESS_OFFICER = 2;
    public static final int IKEY_ACCESS_APP = 3;
    public static final int IKEY_ACCESS_NONE = 7;
    public static final int IKEY_ACCESS_READ = 1;
    public static final int IKEY_ACCESS_WRITE = 2;
    public static final int IKEY_ACCESS_CRYPT = 4;
    /**
     * Capability bits are tested with &: a value of 5 has IKEY_CAPS_MD5HMAC (1) and
     * IKEY_CAPS_MD5CHAP (4) set, but not MD5XOR or DES.
     */
    public static final int IKEY_CAPS_MD5HMAC = 1;
    public static final int IKEY_CAPS_MD5XOR = 2;
    public static final int IKEY_CAPS_MD5CHAP = 4;
    public static final int IKEY_CAPS_DES = 8;
    /**
     * An open mode fills the low three bits (mask 7), and an IKEY_OPEN_BY_ selector fills bits 8
     * to 11 (mask 3840). For example, IKEY_OPEN_SPECIFIC | IKEY_OPEN_BY_NAME is 259, and 259 & 7
     * gives 3 while 259 & 3840 gives 256.
     */
    public static final int IKEY_OPEN_NEXT = 0;
    public static final int IKEY_OPEN_FIRST = 1;
    public static final int IKEY_OPEN_CURRENT = 2;
    public static final int IKEY_OPEN_SPECIFIC = 3;
    public static final int IKEY_OPEN_SC_HANDLE = 4;
    public static final int IKEY_OPEN_MASK = 7;
    public static final int IKEY_OPEN_BY_NAME = 256;
    public static final int IKEY_OPEN_BY_GUID = 512;
    public static final int IKEY_OPEN_BY_GUID_STR = 768;
    public static final int IKEY_OPEN_BY_MASK = 3840;
    /**
     * These flags use bits 4 and 5 (16 and 32), outside both masks above; IKEY_FILE_READ and
     * IKEY_FILE_WRITE reuse the same two bits.
     */
    public static final int IKEY_DIR_FROM_MF = 0;
    public static final int IKEY_DIR_FROM_CUR_DF = 16;
    public static final int IKEY_DIR_TO_PARENT = 32;
    public static final int IKEY_FILE_READ = 16;
    public static final int IKEY_FILE_WRITE = 32;
    public static final int IKEY_FILE_CRYPT = 64;
    /**
     * IKEY_CREATE_AUTO_ID and IKEY_DELETE_RECURSIVE are both 65536, so a flags value alone cannot
     * tell them apart.
     */
    public static final int IKEY_CREATE_AUTO_ID = 65536;
    public static final int IKEY_DELETE_RECURSIVE = 65536;
    public static final int IKEY_VERIFY_USER_PIN = 0;
    public static final int IKEY_VERIFY_SO_PIN = 1;
    public static final int IKEY_VERIFY_NO_HASH = 4096;
    /**
     * IKEY_CHANGE_MASK keeps the low four bits: IKEY_CHANGE_SO_PIN | IKEY_CHANGE_NO_HASH is 4098,
     * and 4098 & 15 gives back 2.
     */
    public static final int IKEY_CHANGE_USER_PIN = 0;
    public static final int IKEY_UNBLOCK_USER_PIN = 1;
    public static final int IKEY_CHANGE_SO_PIN = 2;
    public static final int IKEY_CHANGE_MASK = 15;
    public static final int IKEY_CHANGE_NO_HASH = 4096;
    public static final int IKEY_SCOPE_MF = 0;
    public static final int IKEY_SCOPE_DF = 1;
    /**
     * Hash selectors sit in the low byte and are extracted with IKEY_HASH_TYPE_MASK (255).
     */
    public static final int IKEY_HASH_MD5_XOR = 0;
    public static final int IKEY_HASH_MD5_HMAC = 1;
    public static final int IKEY_HASH_MD5_CHAP = 2;
    public static final int IKEY_HASH_TYPE_MASK = 255;
    public static final int IKEY_PROP_CAPABILITIES = 0;
    public static final int IKEY_PROP_MEM_SIZE = 1;
    public static final int IKEY_PROP_ACCESSINFO = 3;
    public static final int IKEY_PROP_APP_NAME = 4;
    public static final int IKEY_PROP_APP_GUID = 5;
    public static final int IKEY_PROP_VERSIONINFO = 6;
    public static final int IKEY_PROP_SERNUM = 7;
    public static final int IKEY_PROP_LED_ON = 8;
    public static final int IKEY_PROP_LED_OFF = 9;
    public static final int IKEY_PROP_FRIENDLY_NAME = 11;
    public static final int IKEY_PROP_SYSINFO = 12;
}
