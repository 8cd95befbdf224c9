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
#define RB_INVALID_PARAMETER 0x80100011u
#define RB_INVALID_API_VERSION 0x80100016u

#define IKEY_API_VERSION 512
#define IKEY_HASH_TYPE_MASK 255
#define IKEY_HASH_MD5_XOR 0
#define IKEY_HASH_MD5_HMAC 1
#define IKEY_HASH_MD5_CHAP 2

#define DRIVER_VERSION 0x0100

/* Throws the ComFailException of code and returns from the calling native when cond fails. */
#define NEED(cond, code) if (!(cond)) { fail(env, #code, code); return; }

typedef struct
{
    int context;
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
    s->context = 0;
}

JNIEXPORT void JNICALL Java_syberia_iKeyAPI_DeleteContext(JNIEnv *env, jobject self)
{
    Java_syberia_iKeyAPI_Cleanup(env, self, 0);
}
