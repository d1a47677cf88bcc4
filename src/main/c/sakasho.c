/*
 * libsakasho: the native methods of the SDK (SakashoSystem, SakashoRequest, SakashoLogin,
 * CookedRequestBody, CookedResponseDelegate, PlatformDelegate).
 *
 * Settings come from Java system properties (sakasho.*). Crypto runs on the platform's
 * javax.crypto / java.security classes through JNI:
 *   K         = SHA-256(UTF-8 bytes of the common key)
 *   signature = HMAC-SHA256(K, sessionId "\n" method "\n" path "\n" rawBody)
 *   cooked    = 16 random IV bytes + AES/CBC/PKCS5Padding(first 16 bytes of K, IV, body)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned char key[32];   /* K */
static jstring session_id;      /* global ref; NULL means "" */

/* System.getProperty(name, def); def may be NULL. */
static jstring property(JNIEnv *env, const char *name, const char *def)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name),
                                          def ? (*env)->NewStringUTF(env, def) : NULL);
}

static jboolean flag(JNIEnv *env, const char *name, const char *def)
{
    jstring value = property(env, name, def);
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean on = strcmp(s, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, value, s);
    return on;
}

/* UTF-8 bytes of a Java string (String.getBytes("UTF-8")). */
static jbyteArray utf8(JNIEnv *env, jstring s)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    return (*env)->CallObjectMethod(env, s, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static jbyteArray bytes(JNIEnv *env, const void *data, jsize length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, data);
    return array;
}

/* head + sep + String.valueOf(tail) */
static jstring append(JNIEnv *env, jstring head, const char *sep, jstring tail)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring s = (*env)->CallObjectMethod(env, head, concat, (*env)->NewStringUTF(env, sep));
    return (*env)->CallObjectMethod(env, s, concat, (*env)->CallStaticObjectMethod(env, string, value_of, tail));
}

/* class_name.getInstance(algorithm), or NULL with an exception pending. */
static jobject get_instance(JNIEnv *env, const char *class_name, const char *algorithm)
{
    jclass c = (*env)->FindClass(env, class_name);
    char signature[128];
    snprintf(signature, sizeof signature, "(Ljava/lang/String;)L%s;", class_name);
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getInstance", signature),
                                          (*env)->NewStringUTF(env, algorithm));
}

/* Cipher for AES/CBC/PKCS5Padding with the first 16 bytes of K, or NULL with an exception pending. */
static jobject cipher(JNIEnv *env, jint mode, jbyteArray iv)
{
    jclass cipher_class = (*env)->FindClass(env, "javax/crypto/Cipher");
    jclass key_class = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jclass iv_class = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
    jobject c = get_instance(env, "javax/crypto/Cipher", "AES/CBC/PKCS5Padding");
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject k = (*env)->NewObject(env, key_class,
            (*env)->GetMethodID(env, key_class, "<init>", "([BLjava/lang/String;)V"),
            bytes(env, key, 16), (*env)->NewStringUTF(env, "AES"));
    jobject spec = (*env)->NewObject(env, iv_class, (*env)->GetMethodID(env, iv_class, "<init>", "([B)V"), iv);
    (*env)->CallVoidMethod(env, c, (*env)->GetMethodID(env, cipher_class, "init",
            "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V"), mode, k, spec);
    return (*env)->ExceptionCheck(env) ? NULL : c;
}

static jbyteArray do_final(JNIEnv *env, jobject c, jbyteArray input, jint offset, jint length)
{
    jclass cipher_class = (*env)->GetObjectClass(env, c);
    return (*env)->CallObjectMethod(env, c, (*env)->GetMethodID(env, cipher_class, "doFinal", "([BII)[B"),
                                    input, offset, length);
}

/* ---- SakashoSystem ---- */

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_dependsOnRalnevan(JNIEnv *env, jclass cls)
{
    return flag(env, "sakasho.ralnevan", "false");
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_isDebugBuild(JNIEnv *env, jclass cls)
{
    return flag(env, "sakasho.debug", "false");
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_isOnUnity(JNIEnv *env, jclass cls)
{
    return flag(env, "sakasho.unity", "true");
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getBuildId(JNIEnv *env, jclass cls)
{
    return property(env, "sakasho.buildId", "dev");
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getSSSBaseURL(JNIEnv *env, jclass cls, jint serverMode)
{
    return property(env, "sakasho.sssBaseUrl", NULL);
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getApiBaseURL(JNIEnv *env, jclass cls, jint serverMode)
{
    return property(env, "sakasho.apiBaseUrl", NULL);
}

/* The bytes of the BKS trust store named by sakasho.trustStore, or null. */
JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getEmojiMap(JNIEnv *env, jclass cls, jint serverMode)
{
    jstring path = property(env, "sakasho.trustStore", NULL);
    if (path == NULL) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) return NULL;
    jbyteArray result = NULL;
    long length;
    char *data;
    if (fseek(file, 0, SEEK_END) == 0 && (length = ftell(file)) >= 0 && (data = malloc(length + 1)) != NULL) {
        rewind(file);
        if (fread(data, 1, length, file) == (size_t) length) result = bytes(env, data, (jsize) length);
        free(data);
    }
    fclose(file);
    return result;
}

/* K = SHA-256(UTF-8 common key) */
JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_setCommonKey(JNIEnv *env, jclass cls, jstring commonKey)
{
    jclass digest_class = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject digest = get_instance(env, "java/security/MessageDigest", "SHA-256");
    if ((*env)->ExceptionCheck(env)) return;
    jbyteArray hash = (*env)->CallObjectMethod(env, digest, (*env)->GetMethodID(env, digest_class, "digest", "([B)[B"),
                                               utf8(env, append(env, (*env)->NewStringUTF(env, ""), "", commonKey)));
    if (hash != NULL) (*env)->GetByteArrayRegion(env, hash, 0, sizeof key, (jbyte *) key);
}

/* ---- SakashoLogin ---- */

JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_aoitsuru_SakashoLogin_updateSessionId(JNIEnv *env, jclass cls, jstring sessionId)
{
    if (session_id != NULL) (*env)->DeleteGlobalRef(env, session_id);
    session_id = sessionId != NULL ? (*env)->NewGlobalRef(env, sessionId) : NULL;
}

/* ---- SakashoRequest ---- */

JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_network_SakashoRequest_generateRequestSignature(
        JNIEnv *env, jobject self, jstring method, jstring path, jbyteArray body)
{
    jclass mac_class = (*env)->FindClass(env, "javax/crypto/Mac");
    jclass key_class = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject mac = get_instance(env, "javax/crypto/Mac", "HmacSHA256");
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject k = (*env)->NewObject(env, key_class, (*env)->GetMethodID(env, key_class, "<init>", "([BLjava/lang/String;)V"),
                                  bytes(env, key, sizeof key), (*env)->NewStringUTF(env, "HmacSHA256"));
    (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, mac_class, "init", "(Ljava/security/Key;)V"), k);
    if ((*env)->ExceptionCheck(env)) return NULL;
    /* a null method or path is signed as "null", as Java's string concatenation writes it */
    jstring text = session_id != NULL ? session_id : (*env)->NewStringUTF(env, "");
    text = append(env, append(env, text, "\n", method), "\n", path);
    text = append(env, text, "\n", (*env)->NewStringUTF(env, ""));
    jmethodID update = (*env)->GetMethodID(env, mac_class, "update", "([B)V");
    (*env)->CallVoidMethod(env, mac, update, utf8(env, text));
    if (body != NULL) (*env)->CallVoidMethod(env, mac, update, body);
    return (*env)->CallObjectMethod(env, mac, (*env)->GetMethodID(env, mac_class, "doFinal", "()[B"));
}

/* ---- CookedRequestBody ---- */

JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_http_CookedRequestBody_cookRequest(JNIEnv *env, jobject self, jbyteArray body)
{
    jclass random_class = (*env)->FindClass(env, "java/security/SecureRandom");
    jobject random = (*env)->NewObject(env, random_class, (*env)->GetMethodID(env, random_class, "<init>", "()V"));
    jbyteArray iv = (*env)->NewByteArray(env, 16);
    (*env)->CallVoidMethod(env, random, (*env)->GetMethodID(env, random_class, "nextBytes", "([B)V"), iv);
    jobject c = cipher(env, 1 /* ENCRYPT_MODE */, iv);
    if (c == NULL) return NULL;
    jsize length = body != NULL ? (*env)->GetArrayLength(env, body) : 0;
    jbyteArray encrypted = do_final(env, c, body != NULL ? body : (*env)->NewByteArray(env, 0), 0, length);
    if (encrypted == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, encrypted);
    jbyteArray result = (*env)->NewByteArray(env, 16 + n);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    (*env)->GetByteArrayRegion(env, iv, 0, 16, out);
    (*env)->GetByteArrayRegion(env, encrypted, 0, n, out + 16);
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    return result;
}

/* ---- CookedResponseDelegate ---- */

JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_cookResponse(
        JNIEnv *env, jobject self, jbyteArray response)
{
    jsize length = response != NULL ? (*env)->GetArrayLength(env, response) : 0;
    jbyteArray result = NULL;
    if (length > 16) {
        jbyte iv[16];
        (*env)->GetByteArrayRegion(env, response, 0, 16, iv);
        jobject c = cipher(env, 2 /* DECRYPT_MODE */, bytes(env, iv, 16));
        if (c != NULL) result = do_final(env, c, response, 16, length - 16);
    }
    if (result == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "jp/obtarel/sakasho/core/network/InvalidResponseException"),
                         "response body cannot be decoded");
        return NULL;
    }
    return result;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_initializeNative(JNIEnv *env, jclass cls)
{
    static const char *needed[][2] = {
        {"javax/crypto/Cipher", "AES/CBC/PKCS5Padding"},
        {"javax/crypto/Mac", "HmacSHA256"},
        {"java/security/MessageDigest", "SHA-256"},
    };
    for (size_t i = 0; i < sizeof needed / sizeof needed[0]; i++) {
        get_instance(env, needed[i][0], needed[i][1]);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            return JNI_FALSE;
        }
    }
    return JNI_TRUE;
}

/* ---- PlatformDelegate: results to Unity ---- */

static void unity_send(JNIEnv *env, const char *method, jstring message)
{
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    if (player == NULL) return;
    jmethodID send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
                                               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, player, send, (*env)->NewStringUTF(env, "Sakasho"),
                                 (*env)->NewStringUTF(env, method), message);
}

/* failure: "<callbackId>:<httpCode>:<message>" to OnFailure */
JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__IILjava_lang_String_2(
        JNIEnv *env, jclass cls, jint callbackId, jint httpCode, jstring message)
{
    char prefix[32];
    snprintf(prefix, sizeof prefix, "%d:%d:", (int) callbackId, (int) httpCode);
    unity_send(env, "OnFailure", append(env, (*env)->NewStringUTF(env, prefix), "", message));
}

/* success: "<callbackId>:<message>" to OnSuccess */
JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__ILjava_lang_String_2(
        JNIEnv *env, jclass cls, jint callbackId, jstring message)
{
    char prefix[16];
    snprintf(prefix, sizeof prefix, "%d:", (int) callbackId);
    unity_send(env, "OnSuccess", append(env, (*env)->NewStringUTF(env, prefix), "", message));
}
