/*
 * Stand-in for the app's native crypto library "xhremote" (libxhremote.so), which is not in the
 * repository: a JNI shim over Debian's libsodium (package libsodium-dev) for the natives that
 * com.calvanex.display.NativeSodium declares. NativeSodium checks every size in Java; each call
 * here hands the arrays to the matching libsodium function. A failed open or verify of a sealed
 * box or stream record throws IllegalArgumentException, as NativeSodium's own checks do.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux xhremote.c -lsodium
 *        -o libxhremote.so
 */
#include <jni.h>
#include <sodium.h>
#include <stdint.h>
#include <stdlib.h>

typedef crypto_secretstream_xchacha20poly1305_state stream_state;

static void fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

/* Copies a Java array into native memory; *length gets its size (0 for null). */
static unsigned char *take(JNIEnv *env, jbyteArray array, jsize *length) {
    jsize size = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    unsigned char *copy = malloc((size_t) size + 1);
    if (copy == NULL) return NULL;
    if (size > 0) (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *) copy);
    *length = size;
    return copy;
}

static void drop(unsigned char *value, jsize length) {
    if (value == NULL) return;
    sodium_memzero(value, (size_t) length);
    free(value);
}

static jbyteArray give(JNIEnv *env, const unsigned char *value, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL && length > 0) (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) value);
    return array;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return sodium_init() < 0 ? JNI_ERR : JNI_VERSION_1_6;
}

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_NativeSodium_op(JNIEnv *env, jclass type,
        jint operation, jbyteArray leftArray, jbyteArray rightArray, jbyteArray thirdArray) {
    jsize leftLength, rightLength, thirdLength;
    unsigned char *left = take(env, leftArray, &leftLength);
    unsigned char *right = take(env, rightArray, &rightLength);
    unsigned char *third = take(env, thirdArray, &thirdLength);
    unsigned char pk[crypto_sign_PUBLICKEYBYTES], sk[crypto_sign_SECRETKEYBYTES];
    unsigned char out[crypto_sign_BYTES];
    unsigned char *opened = NULL;
    jbyteArray result = NULL;
    if (left == NULL || right == NULL || third == NULL) {
        fail(env, "Out of memory");
    } else if (operation == 0) {
        crypto_hash_sha256(out, left, (unsigned long long) leftLength);
        result = give(env, out, crypto_hash_sha256_BYTES);
    } else if (operation == 1 || operation == 7) {
        // Keyed BLAKE2b: op 1 gives 32 bytes, op 7 gives 16; the key is the second array.
        size_t size = operation == 1 ? 32 : 16;
        crypto_generichash(out, size, left, (unsigned long long) leftLength, right, (size_t) rightLength);
        result = give(env, out, (jsize) size);
    } else if (operation == 2) {
        crypto_sign_seed_keypair(pk, sk, left);
        result = give(env, pk, crypto_sign_PUBLICKEYBYTES);
    } else if (operation == 3) {
        // Message, signature, public key; one result byte, 1 when the signature holds.
        out[0] = crypto_sign_verify_detached(right, left, (unsigned long long) leftLength, third) == 0;
        result = give(env, out, 1);
    } else if (operation == 4) {
        // Public key in bytes 0 to 31, secret key in bytes 32 to 63.
        crypto_box_keypair(sk, sk + crypto_box_PUBLICKEYBYTES);
        result = give(env, sk, crypto_box_PUBLICKEYBYTES + crypto_box_SECRETKEYBYTES);
    } else if (operation == 5) {
        jsize size = leftLength - crypto_box_SEALBYTES;
        opened = malloc((size_t) size + 1);
        if (opened == NULL) fail(env, "Out of memory");
        else if (crypto_box_seal_open(opened, left, (unsigned long long) leftLength, right, third) != 0) fail(env, "Invalid sealed box");
        else result = give(env, opened, size);
        drop(opened, size);
    } else if (operation == 6) {
        // The secret key is a 32-byte seed; libsodium's 64-byte key is made from it.
        crypto_sign_seed_keypair(pk, sk, right);
        crypto_sign_detached(out, NULL, left, (unsigned long long) leftLength, sk);
        result = give(env, out, crypto_sign_BYTES);
    } else {
        fail(env, "Unknown operation");
    }
    sodium_memzero(sk, sizeof sk);
    sodium_memzero(out, sizeof out);
    drop(left, leftLength);
    drop(right, rightLength);
    drop(third, thirdLength);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_NativeSodium_randomNative(JNIEnv *env, jclass type, jint length) {
    jbyteArray result;
    unsigned char *value = malloc((size_t) length + 1);
    if (value == NULL) {
        fail(env, "Out of memory");
        return NULL;
    }
    randombytes_buf(value, (size_t) length);
    result = give(env, value, length);
    drop(value, length);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_calvanex_display_NativeSodium_streamCreate(JNIEnv *env, jclass type,
        jbyteArray keyArray, jbyteArray headerArray, jboolean push) {
    unsigned char key[crypto_secretstream_xchacha20poly1305_KEYBYTES];
    unsigned char header[crypto_secretstream_xchacha20poly1305_HEADERBYTES];
    stream_state *state = malloc(sizeof *state);
    int status;
    if (state == NULL) {
        fail(env, "Out of memory");
        return 0;
    }
    (*env)->GetByteArrayRegion(env, keyArray, 0, sizeof key, (jbyte *) key);
    // A push stream writes its fresh header into the Java array; a pull stream reads it from there.
    if (push) {
        status = crypto_secretstream_xchacha20poly1305_init_push(state, header, key);
        (*env)->SetByteArrayRegion(env, headerArray, 0, sizeof header, (const jbyte *) header);
    } else {
        (*env)->GetByteArrayRegion(env, headerArray, 0, sizeof header, (jbyte *) header);
        status = crypto_secretstream_xchacha20poly1305_init_pull(state, header, key);
    }
    sodium_memzero(key, sizeof key);
    if (status != 0) {
        free(state);
        fail(env, "Invalid key or header");
        return 0;
    }
    return (jlong) (intptr_t) state;
}

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_NativeSodium_streamCrypt(JNIEnv *env, jclass type,
        jlong stream, jbyteArray dataArray, jboolean push) {
    stream_state *state = (stream_state *) (intptr_t) stream;
    jsize length;
    unsigned char *data = take(env, dataArray, &length);
    unsigned long long size = 0;
    unsigned char tag;
    jsize outLength = push ? length + crypto_secretstream_xchacha20poly1305_ABYTES
        : length - crypto_secretstream_xchacha20poly1305_ABYTES;
    unsigned char *out = data == NULL ? NULL : malloc((size_t) outLength + 1);
    jbyteArray result = NULL;
    if (out == NULL) {
        fail(env, "Out of memory");
    } else if (push) {
        crypto_secretstream_xchacha20poly1305_push(state, out, &size, data, (unsigned long long) length, NULL, 0,
            crypto_secretstream_xchacha20poly1305_TAG_MESSAGE);
        result = give(env, out, (jsize) size);
    } else if (crypto_secretstream_xchacha20poly1305_pull(state, out, &size, &tag, data, (unsigned long long) length, NULL, 0) != 0) {
        fail(env, "Invalid ciphertext");
    } else {
        result = give(env, out, (jsize) size);
    }
    drop(out, outLength);
    drop(data, length);
    return result;
}

JNIEXPORT void JNICALL Java_com_calvanex_display_NativeSodium_streamClose(JNIEnv *env, jclass type, jlong stream) {
    stream_state *state = (stream_state *) (intptr_t) stream;
    sodium_memzero(state, sizeof *state);
    free(state);
}
