/*
 * Stand-in for the app's native P2P library "xhp2p" (libxhp2p.so), which is not in the repository:
 * the WebRTC data channel behind com.calvanex.display.NativeDataChannel and the UDP socket set
 * behind P2PPunchSockets. No served package gives that stack here, so this stand-in is plain and
 * offers no direct path: peer creation (nCreate) and socket-set creation (create) fail cleanly by
 * returning 0, which NativeDataChannel and P2PMultiSocketProbe turn into exceptions. The remote
 * connection then reports the direct path unavailable and the session stays on the relay. Every
 * other entry point answers as for a peer or set that does not exist.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux xhp2p.c -o libxhp2p.so
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jlong JNICALL Java_com_calvanex_display_NativeDataChannel_nCreate(JNIEnv *env, jobject self,
        jobjectArray stun, jboolean latency, jint port, jboolean clientServer, jint tcpPort) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nStart(JNIEnv *env, jobject self,
        jlong handle, jboolean offerer) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nDescription(JNIEnv *env, jobject self,
        jlong handle, jstring type, jstring sdp) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nCandidate(JNIEnv *env, jobject self,
        jlong handle, jstring mid, jstring candidate) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_NativeDataChannel_nSend(JNIEnv *env, jobject self,
        jlong handle, jbyteArray data) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_calvanex_display_NativeDataChannel_nBuffered(JNIEnv *env, jobject self, jlong handle) {
    return -1;
}

JNIEXPORT jobjectArray JNICALL Java_com_calvanex_display_NativeDataChannel_nSelected(JNIEnv *env, jobject self,
        jlong handle) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    return string == NULL ? NULL : (*env)->NewObjectArray(env, 0, string, NULL);
}

JNIEXPORT jint JNICALL Java_com_calvanex_display_NativeDataChannel_nPort(JNIEnv *env, jobject self, jlong handle) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_calvanex_display_NativeDataChannel_nStats(JNIEnv *env, jobject self, jlong handle) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_calvanex_display_NativeDataChannel_nClose(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT jlong JNICALL Java_com_calvanex_display_P2PPunchSockets_create(JNIEnv *env, jclass type, jint mode) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_calvanex_display_P2PPunchSockets_destroy(JNIEnv *env, jclass type, jlong handle) {
}

JNIEXPORT jint JNICALL Java_com_calvanex_display_P2PPunchSockets_take(JNIEnv *env, jclass type, jlong handle,
        jint onlyPort) {
    return -1;
}

/* The one call that works on its own: it closes a descriptor that a socket set handed out. */
JNIEXPORT void JNICALL Java_com_calvanex_display_P2PPunchSockets_closeFd(JNIEnv *env, jclass type, jint fd) {
    if (fd >= 0) close(fd);
}

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_P2PPunchSockets_receive(JNIEnv *env, jclass type,
        jlong handle, jint socketFd) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_calvanex_display_P2PPunchSockets_send(JNIEnv *env, jclass type, jlong handle,
        jint socketFd, jstring host, jint port, jbyteArray payload) {
    return JNI_FALSE;
}
