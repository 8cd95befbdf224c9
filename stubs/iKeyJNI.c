/*
 * Stand-in for the native library iKeyJNI and the USB token that it drives, neither of which can
 * be had here. It keeps one token per process in memory and one session per iKeyAPI instance,
 * and does what ../shared/stand-in.md says of each native of syberia.iKeyAPI.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

#define RB_INVALID_COMMAND 0x80100003u
#define RB_ACCESS_DENIED 0x80100004u
#define RB_UNIT_NOT_FOUND 0x80100006u
#define RB_PIN_EXPIRED 0x8010000Eu
#define RB_INVALID_PARAMETER 0x80100011u
#define RB_INVALID_API_VERSION 0x80100016u

#define IKEY_API_VERSION 512
#define IKEY_HASH_TYPE_MASK 255
#define IKEY_HASH_MD5_XOR 0
#define IKEY_HASH_MD5_HMAC 1
#define IKEY_HASH_MD5_CHAP 2
#define IKEY_ACCESS_ANYONE 0
#define IKEY_ACCESS_USER 1
#define IKEY_ACCESS_OFFICER 2
#define IKEY_OPEN_NEXT 0
#define IKEY_OPEN_MASK 7
#define IKEY_VERIFY_SO_PIN 1
#define IKEY_VERIFY_NO_HASH 4096
#define IKEY_CHANGE_USER_PIN 0
#define IKEY_UNBLOCK_USER_PIN 1
#define IKEY_CHANGE_SO_PIN 2
#define IKEY_CHANGE_MASK 15
#define IKEY_CHANGE_NO_HASH 4096
#define IKEY_SCOPE_MF 0
#define IKEY_PROP_CAPABILITIES 0
#define IKEY_PROP_MEM_SIZE 1
#define IKEY_PROP_APP_NAME 4
#define IKEY_PROP_APP_GUID 5
#define IKEY_PROP_SERNUM 7
#define IKEY_PROP_LED_ON 8
#define IKEY_PROP_LED_OFF 9
#define IKEY_PROP_FRIENDLY_NAME 11
#define IKEY_SYS_TYPE1 1
#define NAME_SIZE 32

#define DRIVER_VERSION 0x0100
#define MEMORY_SIZE 8192
#define CAPABILITIES 7 /* IKEY_CAPS_MD5HMAC | IKEY_CAPS_MD5XOR | IKEY_CAPS_MD5CHAP */
#define MAX_DIR_LEVELS 8

/* Throw the ComFailException of code and return from the calling native (when cond fails). */
#define FAIL(code) { fail(env, #code, code); return; }
#define NEED(cond, code) if (!(cond)) FAIL(code)

typedef struct Node
{
    int id, flags, createAccess, deleteAccess;
    unsigned char name[NAME_SIZE], guid[16];
} Node;

static const unsigned char serial[8] = {0x53, 0x54, 0x41, 0x4e, 0x44, 0x2d, 0x49, 0x4e};

static struct
{
    unsigned char userPin[16], soPin[16], friendlyName[NAME_SIZE];
    int maxRetries, counter, led;
    Node mf;
} token = {.maxRetries = 5, .counter = 5, .mf = {.createAccess = IKEY_ACCESS_USER, .deleteAccess = IKEY_ACCESS_USER}};

typedef struct
{
    int context, device, user, so;
    Node *dir;
} Session;

static void fail(JNIEnv *env, const char *name, unsigned code)
{
    char message[64];
    snprintf(message, sizeof message, "%s 0x%08X", name, code);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "syberia/ComFailException"), message);
}

/* The first len bytes of a Java array, in memory that the caller frees. */
static unsigned char *copy(JNIEnv *env, jbyteArray a, jint len)
{
    unsigned char *p = malloc(len > 0 ? len : 1);
    if (len > 0)
    {
        (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    }
    return p;
}

/* The 16-byte hash of data under key, by type; -1 for an unknown type. */
static int keyed(jint type, int id, const unsigned char *key, int keylen, const unsigned char *data, int len, unsigned char *out)
{
    unsigned char chapId = (unsigned char)id;
    EVP_MD_CTX *md;
    switch (type & IKEY_HASH_TYPE_MASK)
    {
    case IKEY_HASH_MD5_XOR:
        EVP_Digest(data, len, out, NULL, EVP_md5(), NULL);
        for (int i = 0; keylen > 0 && i < 16; i++)
        {
            out[i] ^= key[i % keylen];
        }
        return 0;
    case IKEY_HASH_MD5_HMAC:
        HMAC(EVP_md5(), key, keylen, data, len, out, NULL);
        return 0;
    case IKEY_HASH_MD5_CHAP:
        md = EVP_MD_CTX_new();
        EVP_DigestInit_ex(md, EVP_md5(), NULL);
        EVP_DigestUpdate(md, &chapId, 1);
        EVP_DigestUpdate(md, key, keylen);
        EVP_DigestUpdate(md, data, len);
        EVP_DigestFinal_ex(md, out, NULL);
        EVP_MD_CTX_free(md);
        return 0;
    }
    return -1;
}

/* keyed over Java arrays, the result's 16 bytes written to out at offset. */
static int keyedArrays(JNIEnv *env, jint type, int id, jbyteArray key, jint keylen, jbyteArray data, jint len, jbyteArray out)
{
    unsigned char *k = copy(env, key, keylen), *d = copy(env, data, len), result[16];
    int failed = keyed(type, id, k, keylen, d, len, result);
    free(k);
    free(d);
    if (!failed)
    {
        (*env)->SetByteArrayRegion(env, out, 0, 16, (jbyte *)result);
    }
    return failed;
}

/* The first min(len, size) bytes of a, padded with zeros to size. */
static void padded(JNIEnv *env, jbyteArray a, jint len, unsigned char *out, int size)
{
    memset(out, 0, size);
    if (a != NULL)
    {
        (*env)->GetByteArrayRegion(env, a, 0, len < size ? len : size, (jbyte *)out);
    }
}

static void setInt(JNIEnv *env, jobject o, const char *name, jint value)
{
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), value);
}

static void setByte(JNIEnv *env, jobject o, const char *name, jint value)
{
    (*env)->SetByteField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "B"), (jbyte)value);
}

static jbyte getByte(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetByteField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "B"));
}

static jbyteArray handle(JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, c, "handle", "[B"));
}

static Session *session(JNIEnv *env, jobject self)
{
    Session *s;
    (*env)->GetByteArrayRegion(env, handle(env, self), 0, sizeof s, (jbyte *)&s);
    return s;
}

/* A PIN as the token keeps it: the 16 bytes given, or hashed under the serial number. */
static void pinHash(JNIEnv *env, int noHash, jbyteArray pin, jint len, unsigned char *out)
{
    unsigned char *p = copy(env, pin, noHash ? 16 : len);
    if (noHash)
    {
        memcpy(out, p, 16);
    }
    else
    {
        keyed(IKEY_HASH_MD5_HMAC, 0, serial, sizeof serial, p, len, out);
    }
    free(p);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    keyed(IKEY_HASH_MD5_HMAC, 0, serial, sizeof serial, (const unsigned char *)"1234", 4, token.userPin);
    keyed(IKEY_HASH_MD5_HMAC, 0, serial, sizeof serial, (const unsigned char *)"87654321", 8, token.soPin);
    return JNI_VERSION_1_8;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Init(JNIEnv *env, jobject self)
{
    Session *s = calloc(1, sizeof(Session));
    (*env)->SetByteArrayRegion(env, handle(env, self), 0, sizeof s, (jbyte *)&s);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Uninit(JNIEnv *env, jobject self)
{
    Session *s = NULL;
    free(session(env, self));
    (*env)->SetByteArrayRegion(env, handle(env, self), 0, sizeof s, (jbyte *)&s);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_SMD5Hash(JNIEnv *env, jobject self, jbyteArray data, jint len, jbyteArray digest)
{
    keyedArrays(env, IKEY_HASH_MD5_XOR, 0, NULL, 0, data, len, digest);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_SMD5XOR(JNIEnv *env, jobject self, jbyteArray data, jint len, jbyteArray key, jint keylen, jbyteArray result)
{
    keyedArrays(env, IKEY_HASH_MD5_XOR, 0, key, keylen, data, len, result);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_SMD5CHAP(JNIEnv *env, jobject self, jbyte id, jbyteArray password, jint passlen, jbyteArray chal, jint chalen, jbyteArray result)
{
    keyedArrays(env, IKEY_HASH_MD5_CHAP, id, password, passlen, chal, chalen, result);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_SMD5HMAC(JNIEnv *env, jobject self, jbyteArray data, jint len, jbyteArray key, jint keylen, jbyteArray chal, jbyteArray result, jbyteArray hmac1)
{
    keyedArrays(env, IKEY_HASH_MD5_HMAC, 0, key, keylen, data, len, result);
    if (chal != NULL)
    {
        keyedArrays(env, IKEY_HASH_MD5_HMAC, 0, key, keylen, chal, 16, hmac1);
    }
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_HashToken(JNIEnv *env, jobject self, jint type, jint id, jbyteArray buf, jint len, jbyteArray sn, jint snlen, jintArray lenOut)
{
    jint sixteen = 16;
    NEED(keyedArrays(env, type, id, sn, snlen, buf, len, buf) == 0, RB_INVALID_PARAMETER);
    (*env)->SetIntArrayRegion(env, lenOut, 0, 1, &sixteen);
}

JNIEXPORT jint JNICALL Java_syberia_iKeyAPI_GetLibVersion(JNIEnv *env, jobject self)
{
    return IKEY_API_VERSION;
}

JNIEXPORT jint JNICALL Java_syberia_iKeyAPI_GetDriverVersion(JNIEnv *env, jobject self)
{
    return DRIVER_VERSION;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_CreateContext(JNIEnv *env, jobject self, jint flags, jint apiVersion)
{
    NEED(apiVersion == IKEY_API_VERSION, RB_INVALID_API_VERSION);
    session(env, self)->context = 1;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Cleanup(JNIEnv *env, jobject self, jint flags)
{
    Session *s = session(env, self);
    s->context = s->device = 0;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_DeleteContext(JNIEnv *env, jobject self)
{
    Java_syberia_iKeyAPI_Cleanup(env, self, 0);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_OpenDevice(JNIEnv *env, jobject self, jint flags, jbyteArray name)
{
    Session *s = session(env, self);
    NEED(s->context, RB_INVALID_COMMAND);
    NEED((flags & IKEY_OPEN_MASK) != IKEY_OPEN_NEXT, RB_UNIT_NOT_FOUND);
    *s = (Session){.context = 1, .device = 1, .dir = &token.mf};
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_CloseDevice(JNIEnv *env, jobject self)
{
    session(env, self)->device = 0;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GetVersionInfo(JNIEnv *env, jobject self, jobject info)
{
    NEED(session(env, self)->device, RB_INVALID_COMMAND);
    setInt(env, info, "lDriverVersion", DRIVER_VERSION);
    setByte(env, info, "chFwVersionMajor", 1);
    setByte(env, info, "chFwVersionMinor", 0);
    setByte(env, info, "chProductCode", 1);
    setByte(env, info, "chConfiguration", 0);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GetSysInfo(JNIEnv *env, jobject self, jobject info)
{
    static const char *zero[] = {"lFlags", "lReserved1", "lReserved2", "lReserved3", "lReserved4", "lReserved5"};
    NEED(session(env, self)->device, RB_INVALID_COMMAND);
    for (int i = 0; i < sizeof zero / sizeof *zero; i++)
    {
        setInt(env, info, zero[i], 0);
    }
    setInt(env, info, "lFreeSpace", MEMORY_SIZE);
    setByte(env, info, "chFileSysType", IKEY_SYS_TYPE1);
    setByte(env, info, "chMaxDirLevels", MAX_DIR_LEVELS);
    setByte(env, info, "chReserved1", 0);
    setByte(env, info, "chReserved2", 0);
}

/* Where a property is kept and its size; NULL for one that can't be got, or set, so. */
static unsigned char *property(Session *s, jint prop, int set, int *size)
{
    static unsigned char word[4];
    jint value = prop == IKEY_PROP_MEM_SIZE ? MEMORY_SIZE : CAPABILITIES;
    switch (prop)
    {
    case IKEY_PROP_CAPABILITIES:
    case IKEY_PROP_MEM_SIZE:
        for (int i = 0; i < 4; i++)
        {
            word[i] = (unsigned char)(value >> 8 * i);
        }
        *size = 4;
        return set ? NULL : word;
    case IKEY_PROP_SERNUM:
        *size = sizeof serial;
        return set ? NULL : (unsigned char *)serial;
    case IKEY_PROP_FRIENDLY_NAME:
        *size = NAME_SIZE;
        return token.friendlyName;
    case IKEY_PROP_APP_NAME:
        *size = NAME_SIZE;
        return s->dir->name;
    case IKEY_PROP_APP_GUID:
        *size = 16;
        return s->dir->guid;
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GetProperty(JNIEnv *env, jobject self, jint prop, jbyteArray unread, jbyteArray data, jint len)
{
    Session *s = session(env, self);
    int size;
    unsigned char *value;
    NEED(s->device, RB_INVALID_COMMAND);
    value = property(s, prop, 0, &size);
    NEED(value != NULL, RB_INVALID_PARAMETER);
    (*env)->SetByteArrayRegion(env, data, 0, len < size ? len : size, (jbyte *)value);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_SetProperty(JNIEnv *env, jobject self, jint prop, jbyteArray unread, jbyteArray data, jint len)
{
    Session *s = session(env, self);
    int size;
    unsigned char *value;
    NEED(s->device, RB_INVALID_COMMAND);
    if (prop == IKEY_PROP_LED_ON || prop == IKEY_PROP_LED_OFF)
    {
        token.led = prop == IKEY_PROP_LED_ON;
        return;
    }
    value = property(s, prop, 1, &size);
    NEED(value != NULL, RB_INVALID_PARAMETER);
    padded(env, data, len, value, size);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Verify(JNIEnv *env, jobject self, jint which, jbyteArray pin, jint len)
{
    Session *s = session(env, self);
    unsigned char hash[16];
    NEED(s->device, RB_INVALID_COMMAND);
    pinHash(env, which & IKEY_VERIFY_NO_HASH, pin, len, hash);
    if ((which & 1) == IKEY_VERIFY_SO_PIN)
    {
        NEED(memcmp(hash, token.soPin, 16) == 0, RB_ACCESS_DENIED);
        s->so = 1;
        return;
    }
    NEED(token.counter > 0, RB_PIN_EXPIRED);
    if (memcmp(hash, token.userPin, 16) != 0)
    {
        token.counter--;
        FAIL(RB_ACCESS_DENIED);
    }
    token.counter = token.maxRetries;
    s->user = 1;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_ChangeCode(JNIEnv *env, jobject self, jint which, jbyteArray pin, jint len, jbyteArray unread1, jint unread2)
{
    Session *s = session(env, self);
    int change = which & IKEY_CHANGE_MASK;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(change == IKEY_CHANGE_USER_PIN || change == IKEY_UNBLOCK_USER_PIN || change == IKEY_CHANGE_SO_PIN, RB_INVALID_PARAMETER);
    NEED(change == IKEY_CHANGE_USER_PIN ? s->user : s->so, RB_ACCESS_DENIED);
    pinHash(env, which & IKEY_CHANGE_NO_HASH, pin, len, change == IKEY_CHANGE_SO_PIN ? token.soPin : token.userPin);
    if (change == IKEY_UNBLOCK_USER_PIN)
    {
        token.counter = token.maxRetries;
    }
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_ResetSecurityState(JNIEnv *env, jobject self, jint flags)
{
    Session *s = session(env, self);
    NEED(s->device, RB_INVALID_COMMAND);
    s->user = s->so = 0;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GetAccessInfo(JNIEnv *env, jobject self, jint scope, jobject info)
{
    Session *s = session(env, self);
    Node *dir = scope == IKEY_SCOPE_MF ? &token.mf : s->dir;
    NEED(s->device, RB_INVALID_COMMAND);
    setByte(env, info, "chMaxPinRetries", token.maxRetries);
    setByte(env, info, "chCurPinCounter", token.counter);
    setByte(env, info, "chFlags", dir->flags);
    setByte(env, info, "chCreateAccess", dir->createAccess);
    setByte(env, info, "chDeleteAccess", dir->deleteAccess);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_SetAccessInfo(JNIEnv *env, jobject self, jint scope, jobject info)
{
    Session *s = session(env, self);
    Node *dir = scope == IKEY_SCOPE_MF ? &token.mf : s->dir;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(s->so, RB_ACCESS_DENIED);
    token.maxRetries = token.counter = (unsigned char)getByte(env, info, "chMaxPinRetries");
    dir->flags = (unsigned char)getByte(env, info, "chFlags");
    dir->createAccess = (unsigned char)getByte(env, info, "chCreateAccess");
    dir->deleteAccess = (unsigned char)getByte(env, info, "chDeleteAccess");
}
