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
#include <openssl/rand.h>

#define RB_INVALID_COMMAND 0x80100003u
#define RB_ACCESS_DENIED 0x80100004u
#define RB_ALREADY_ZERO 0x80100005u
#define RB_UNIT_NOT_FOUND 0x80100006u
#define RB_DIR_NOT_FOUND 0x80100009u
#define RB_FILE_NOT_FOUND 0x8010000Au
#define RB_PIN_EXPIRED 0x8010000Eu
#define RB_ALREADY_EXISTS 0x8010000Fu
#define RB_NOT_ENOUGH_MEMORY 0x80100010u
#define RB_INVALID_PARAMETER 0x80100011u
#define RB_INPUT_TOO_LONG 0x80100013u
#define RB_INVALID_FILE_SELECTED 0x80100014u
#define RB_INVALID_API_VERSION 0x80100016u
#define RB_ITEM_NOT_FOUND 0x80100018u

#define IKEY_API_VERSION 512
#define IKEY_HASH_TYPE_MASK 255
#define IKEY_HASH_MD5_XOR 0
#define IKEY_HASH_MD5_HMAC 1
#define IKEY_HASH_MD5_CHAP 2
#define IKEY_ACCESS_ANYONE 0
#define IKEY_ACCESS_USER 1
#define IKEY_ACCESS_OFFICER 2
#define IKEY_ACCESS_READ 1
#define IKEY_ACCESS_WRITE 2
#define IKEY_ACCESS_CRYPT 4
#define IKEY_FILETYPE_DIR 1
#define IKEY_FILETYPE_COUNTER 3
#define IKEY_FILETYPE_KEY 4
#define IKEY_OPEN_NEXT 0
#define IKEY_OPEN_FIRST 1
#define IKEY_OPEN_MASK 7
#define IKEY_DIR_BY_NAME 768
#define IKEY_DIR_BY_GUID 1024
#define IKEY_DIR_BY_MASK 3840
#define IKEY_DIR_FROM_CUR_DF 16
#define IKEY_DIR_TO_PARENT 32
#define IKEY_CREATE_AUTO_ID 65536
#define IKEY_DELETE_RECURSIVE 65536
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

/* A dir or a file; a dir's entries are first and its next ones, in the order made. */
typedef struct Node
{
    int id, flags, createAccess, deleteAccess, dir;
    int size, type, readAccess, writeAccess, cryptAccess;
    unsigned char name[NAME_SIZE], guid[16], *data;
    struct Node *parent, *first, *next;
} Node;

static const unsigned char serial[8] = {0x53, 0x54, 0x41, 0x4e, 0x44, 0x2d, 0x49, 0x4e};

static struct
{
    unsigned char userPin[16], soPin[16], friendlyName[NAME_SIZE];
    int maxRetries, counter, led;
    Node mf;
} token = {.maxRetries = 5, .counter = 5, .mf = {.dir = 1, .createAccess = IKEY_ACCESS_USER, .deleteAccess = IKEY_ACCESS_USER}};

typedef struct
{
    int context, device, user, so, cursor;
    Node *dir, *file;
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

/* keyed over the first len bytes of data, the result's 16 bytes written to out. */
static int keyedData(JNIEnv *env, jint type, int id, const unsigned char *key, int keylen, jbyteArray data, jint len, jbyteArray out)
{
    unsigned char *d = copy(env, data, len), result[16];
    int failed = keyed(type, id, key, keylen, d, len, result);
    free(d);
    if (!failed)
    {
        (*env)->SetByteArrayRegion(env, out, 0, 16, (jbyte *)result);
    }
    return failed;
}

static int keyedArrays(JNIEnv *env, jint type, int id, jbyteArray key, jint keylen, jbyteArray data, jint len, jbyteArray out)
{
    unsigned char *k = copy(env, key, keylen);
    int failed = keyedData(env, type, id, k, keylen, data, len, out);
    free(k);
    return failed;
}

/* The first min(len, size) bytes of a (as far as it goes), padded with zeros to size. */
static void padded(JNIEnv *env, jbyteArray a, jint len, unsigned char *out, int size)
{
    memset(out, 0, size);
    if (a != NULL)
    {
        jint n = (*env)->GetArrayLength(env, a);
        n = n < len ? n : len;
        (*env)->GetByteArrayRegion(env, a, 0, n < size ? n : size, (jbyte *)out);
    }
}

static void put32(unsigned char *p, unsigned value)
{
    for (int i = 0; i < 4; i++)
    {
        p[i] = (unsigned char)(value >> 8 * i);
    }
}

static jint getInt(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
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

static int met(Session *s, int level)
{
    return level == IKEY_ACCESS_ANYONE || (level == IKEY_ACCESS_USER && s->user) || (level == IKEY_ACCESS_OFFICER && s->so);
}

/* A PIN hashed under the serial number, as the token keeps it. */
static void hashPin(const unsigned char *pin, int len, unsigned char *out)
{
    keyed(IKEY_HASH_MD5_HMAC, 0, serial, sizeof serial, pin, len, out);
}

/* The PIN given: its 16 bytes as they are with noHash, else hashed. */
static void pinHash(JNIEnv *env, int noHash, jbyteArray pin, jint len, unsigned char *out)
{
    unsigned char *p = copy(env, pin, noHash ? 16 : len);
    if (noHash)
    {
        memcpy(out, p, 16);
    }
    else
    {
        hashPin(p, len, out);
    }
    free(p);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    hashPin((const unsigned char *)"1234", 4, token.userPin);
    hashPin((const unsigned char *)"87654321", 8, token.soPin);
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
    s->file = NULL;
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

/* The bytes that the files under dir take. */
static int used(Node *dir)
{
    int sum = 0;
    for (Node *n = dir->first; n != NULL; n = n->next)
    {
        sum += n->dir ? used(n) : n->size;
    }
    return sum;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GetSysInfo(JNIEnv *env, jobject self, jobject info)
{
    static const char *zero[] = {"lFlags", "lReserved1", "lReserved2", "lReserved3", "lReserved4", "lReserved5"};
    NEED(session(env, self)->device, RB_INVALID_COMMAND);
    for (int i = 0; i < sizeof zero / sizeof *zero; i++)
    {
        setInt(env, info, zero[i], 0);
    }
    setInt(env, info, "lFreeSpace", MEMORY_SIZE - used(&token.mf));
    setByte(env, info, "chFileSysType", IKEY_SYS_TYPE1);
    setByte(env, info, "chMaxDirLevels", MAX_DIR_LEVELS);
    setByte(env, info, "chReserved1", 0);
    setByte(env, info, "chReserved2", 0);
}

/* Where a property is kept and its size; NULL for one that can't be got, or set, so. */
static unsigned char *property(Session *s, jint prop, int set, int *size)
{
    static unsigned char word[4];
    switch (prop)
    {
    case IKEY_PROP_CAPABILITIES:
    case IKEY_PROP_MEM_SIZE:
        put32(word, prop == IKEY_PROP_MEM_SIZE ? MEMORY_SIZE : CAPABILITIES);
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

/* The entry of dir with that id, a file only when files is set. */
static Node *entry(Node *dir, jint id, int files)
{
    for (Node *n = dir->first; n != NULL; n = n->next)
    {
        if (n->id == id && !(files && n->dir))
        {
            return n;
        }
    }
    return NULL;
}

/* The dir in dir found by name, GUID or id, as flags say. */
static Node *findDir(JNIEnv *env, Node *dir, jint flags, jint id, jbyteArray bytes)
{
    int by = flags & IKEY_DIR_BY_MASK;
    unsigned char key[NAME_SIZE];
    padded(env, bytes, NAME_SIZE, key, NAME_SIZE);
    for (Node *n = dir->first; n != NULL; n = n->next)
    {
        if (n->dir && (by == IKEY_DIR_BY_NAME ? !memcmp(n->name, key, NAME_SIZE) : by == IKEY_DIR_BY_GUID ? !memcmp(n->guid, key, 16) : n->id == id))
        {
            return n;
        }
    }
    return NULL;
}

/* The new entry's id: info's, or with IKEY_CREATE_AUTO_ID a free one, written back. 0 when taken. */
static int newId(JNIEnv *env, Node *dir, jint flags, jobject info, jint *id)
{
    *id = getInt(env, info, "lId");
    if (flags & IKEY_CREATE_AUTO_ID)
    {
        for (*id = 1; entry(dir, *id, 0) != NULL; (*id)++)
        {
        }
        setInt(env, info, "lId", *id);
    }
    return entry(dir, *id, 0) == NULL;
}

static Node *add(Node *dir, jint id)
{
    Node *n = calloc(1, sizeof(Node)), **last = &dir->first;
    while (*last != NULL)
    {
        last = &(*last)->next;
    }
    *last = n;
    n->parent = dir;
    n->id = id;
    return n;
}

static void drop(Node *n)
{
    while (n->first != NULL)
    {
        Node *child = n->first;
        n->first = child->next;
        drop(child);
    }
    free(n->data);
    free(n);
}

static void removeEntry(Node *n)
{
    Node **p = &n->parent->first;
    while (*p != n)
    {
        p = &(*p)->next;
    }
    *p = n->next;
    drop(n);
}

static void writeInfo(JNIEnv *env, Session *s, Node *n, jobject info)
{
    int granted = (met(s, n->readAccess) ? IKEY_ACCESS_READ : 0) | (met(s, n->writeAccess) ? IKEY_ACCESS_WRITE : 0) | (met(s, n->cryptAccess) ? IKEY_ACCESS_CRYPT : 0);
    setInt(env, info, "lId", n->id);
    setInt(env, info, "lFlags", n->flags);
    setInt(env, info, "lFileSize", n->size);
    setByte(env, info, "chFileType", n->dir ? IKEY_FILETYPE_DIR : n->type);
    setByte(env, info, "chReadAccess", n->readAccess);
    setByte(env, info, "chWriteAccess", n->writeAccess);
    setByte(env, info, "chCryptAccess", n->cryptAccess);
    setByte(env, info, "chGrantedAccess", granted);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_CreateDir(JNIEnv *env, jobject self, jint flags, jbyteArray name, jbyteArray guid, jobject info)
{
    Session *s = session(env, self);
    Node *d;
    jint id;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(met(s, s->dir->createAccess), RB_ACCESS_DENIED);
    NEED(newId(env, s->dir, flags, info, &id), RB_ALREADY_EXISTS);
    d = add(s->dir, id);
    d->dir = 1;
    padded(env, name, NAME_SIZE, d->name, NAME_SIZE);
    padded(env, guid, 16, d->guid, 16);
    d->flags = s->dir->flags;
    d->createAccess = s->dir->createAccess;
    d->deleteAccess = s->dir->deleteAccess;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_ChangeDir(JNIEnv *env, jobject self, jint flags, jint id, jbyteArray name)
{
    Session *s = session(env, self);
    int by = flags & IKEY_DIR_BY_MASK;
    Node *to;
    NEED(s->device, RB_INVALID_COMMAND);
    if (flags & IKEY_DIR_TO_PARENT)
    {
        to = s->dir->parent != NULL ? s->dir->parent : s->dir;
    }
    else if (id == 0 && by != IKEY_DIR_BY_NAME && by != IKEY_DIR_BY_GUID)
    {
        to = &token.mf;
    }
    else
    {
        to = findDir(env, flags & IKEY_DIR_FROM_CUR_DF ? s->dir : &token.mf, flags, id, name);
    }
    NEED(to != NULL, RB_DIR_NOT_FOUND);
    s->dir = to;
    s->file = NULL;
    s->cursor = 0;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GetCurrentDir(JNIEnv *env, jobject self, jint flags, jintArray id, jint unread, jintArray parent)
{
    Session *s = session(env, self);
    jint ids[2];
    NEED(s->device, RB_INVALID_COMMAND);
    ids[0] = s->dir->id;
    ids[1] = s->dir->parent != NULL ? s->dir->parent->id : 0;
    (*env)->SetIntArrayRegion(env, id, 0, 1, ids);
    (*env)->SetIntArrayRegion(env, parent, 0, 1, ids + 1);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_DeleteDir(JNIEnv *env, jobject self, jint flags, jint id, jbyteArray guid)
{
    Session *s = session(env, self);
    Node *d;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(met(s, s->dir->deleteAccess), RB_ACCESS_DENIED);
    d = findDir(env, s->dir, flags, id, guid);
    NEED(d != NULL, RB_DIR_NOT_FOUND);
    NEED(d->first == NULL || (flags & IKEY_DELETE_RECURSIVE), RB_ACCESS_DENIED);
    removeEntry(d);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_CreateFile(JNIEnv *env, jobject self, jint flags, jobject info)
{
    Session *s = session(env, self);
    jint id, size = getInt(env, info, "lFileSize");
    Node *f;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(met(s, s->dir->createAccess), RB_ACCESS_DENIED);
    NEED(newId(env, s->dir, flags, info, &id), RB_ALREADY_EXISTS);
    NEED(size <= MEMORY_SIZE - used(&token.mf), RB_NOT_ENOUGH_MEMORY);
    f = add(s->dir, id);
    f->flags = getInt(env, info, "lFlags");
    f->size = size;
    f->type = (unsigned char)getByte(env, info, "chFileType");
    f->readAccess = (unsigned char)getByte(env, info, "chReadAccess");
    f->writeAccess = (unsigned char)getByte(env, info, "chWriteAccess");
    f->cryptAccess = (unsigned char)getByte(env, info, "chCryptAccess");
    /* A counter's value is its first 4 bytes, even in a shorter file. */
    f->data = calloc(size > 4 ? size : 4, 1);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GetFileInfo(JNIEnv *env, jobject self, jint flags, jint id, jbyteArray unread, jobject info)
{
    Session *s = session(env, self);
    Node *f;
    NEED(s->device, RB_INVALID_COMMAND);
    f = entry(s->dir, id, 1);
    NEED(f != NULL, RB_FILE_NOT_FOUND);
    writeInfo(env, s, f, info);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_OpenFile(JNIEnv *env, jobject self, jint flags, jint id, jobject info)
{
    Session *s = session(env, self);
    Java_syberia_iKeyAPI_GetFileInfo(env, self, flags, id, NULL, info);
    if (!(*env)->ExceptionCheck(env))
    {
        s->file = entry(s->dir, id, 1);
    }
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Directory(JNIEnv *env, jobject self, jint flags, jint unread, jobject info)
{
    Session *s = session(env, self);
    Node *n;
    NEED(s->device, RB_INVALID_COMMAND);
    if ((flags & IKEY_OPEN_MASK) == IKEY_OPEN_FIRST)
    {
        s->cursor = 0;
    }
    n = s->dir->first;
    for (int i = 0; n != NULL && i < s->cursor; i++)
    {
        n = n->next;
    }
    NEED(n != NULL, RB_ITEM_NOT_FOUND);
    s->cursor++;
    writeInfo(env, s, n, info);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_CloseFile(JNIEnv *env, jobject self)
{
    Session *s = session(env, self);
    NEED(s->device, RB_INVALID_COMMAND);
    s->file = NULL;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_DeleteFile(JNIEnv *env, jobject self, jint flags, jint id)
{
    Session *s = session(env, self);
    Node *f;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(met(s, s->dir->deleteAccess), RB_ACCESS_DENIED);
    f = entry(s->dir, id, 1);
    NEED(f != NULL, RB_FILE_NOT_FOUND);
    if (s->file == f)
    {
        s->file = NULL;
    }
    removeEntry(f);
}

/* Read, or with write set Write, on the open file. */
static void transfer(JNIEnv *env, jobject self, int write, jint offset, jbyteArray buf, jint len, jintArray count)
{
    Session *s = session(env, self);
    Node *f = s->file;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(f != NULL, RB_INVALID_FILE_SELECTED);
    NEED(met(s, write ? f->writeAccess : f->readAccess), RB_ACCESS_DENIED);
    NEED((unsigned)offset <= (unsigned)f->size, RB_INVALID_PARAMETER);
    if (write)
    {
        NEED(len <= f->size - offset, RB_INPUT_TOO_LONG);
        (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)f->data + offset);
    }
    else
    {
        len = len < f->size - offset ? len : f->size - offset;
        (*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *)f->data + offset);
    }
    (*env)->SetIntArrayRegion(env, count, 0, 1, &len);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Read(JNIEnv *env, jobject self, jint flags, jint offset, jbyteArray buf, jint len, jintArray count)
{
    transfer(env, self, 0, offset, buf, len, count);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Write(JNIEnv *env, jobject self, jint flags, jint offset, jbyteArray buf, jint len, jintArray count)
{
    transfer(env, self, 1, offset, buf, len, count);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_Decrement(JNIEnv *env, jobject self, jint flags, jint amount)
{
    Session *s = session(env, self);
    unsigned char *p;
    unsigned value;
    NEED(s->device, RB_INVALID_COMMAND);
    NEED(s->file != NULL && s->file->type == IKEY_FILETYPE_COUNTER, RB_INVALID_FILE_SELECTED);
    NEED(met(s, s->file->writeAccess), RB_ACCESS_DENIED);
    p = s->file->data;
    value = p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
    NEED(value != 0, RB_ALREADY_ZERO);
    put32(p, value > (unsigned)amount ? value - amount : 0);
}

/* The hash of type over data under the key file of that id in the current dir. */
static void hashOnToken(JNIEnv *env, jobject self, jint fileId, jint type, jint id, jbyteArray data, jint len, jbyteArray result)
{
    Session *s = session(env, self);
    Node *f;
    NEED(s->device, RB_INVALID_COMMAND);
    f = entry(s->dir, fileId, 1);
    NEED(f != NULL, RB_FILE_NOT_FOUND);
    NEED(f->type == IKEY_FILETYPE_KEY, RB_INVALID_FILE_SELECTED);
    NEED(met(s, f->cryptAccess), RB_ACCESS_DENIED);
    NEED(keyedData(env, type, id, f->data, f->size, data, len, result) == 0, RB_INVALID_PARAMETER);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_MD5HMAC(JNIEnv *env, jobject self, jint fileId, jint unread, jbyteArray data, jint len, jbyteArray result)
{
    hashOnToken(env, self, fileId, IKEY_HASH_MD5_HMAC, 0, data, len, result);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_MD5CHAP(JNIEnv *env, jobject self, jint fileId, jbyte chapId, jbyteArray data, jint len, jbyteArray result)
{
    hashOnToken(env, self, fileId, IKEY_HASH_MD5_CHAP, chapId, data, len, result);
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_GenRandom(JNIEnv *env, jobject self, jint fileId, jbyteArray random, jbyteArray result, jint type)
{
    jint len = (*env)->GetArrayLength(env, random);
    unsigned char *bytes = malloc(len > 0 ? len : 1);
    RAND_bytes(bytes, len);
    (*env)->SetByteArrayRegion(env, random, 0, len, (jbyte *)bytes);
    free(bytes);
    hashOnToken(env, self, fileId, type, 0, random, len, result);
}
