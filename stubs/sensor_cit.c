/*
 * Stand-in for libsensor_cit, the native library behind SarJNI: a small register file in place of
 * the SAR chip's registers. SarDumpReg returns the addresses it holds, SarReadReg the value stored
 * at one, SarWriteReg stores one; both give -1 for an address the file lacks.
 */
#include <jni.h>

static const int addresses[] = { 1, 2, 3, 16, 17, 32 };
static int values[] = { 0, 64, 128, 7, 0, 255 };
#define COUNT ((int) (sizeof(addresses) / sizeof(addresses[0])))

static int find(int reg) {
    for (int i = 0; i < COUNT; i++) {
        if (addresses[i] == reg) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT jintArray JNICALL Java_com_qualelor_sarcontroller_SarJNI_SarDumpReg(JNIEnv *env, jclass clazz) {
    jintArray result = (*env)->NewIntArray(env, COUNT);
    (*env)->SetIntArrayRegion(env, result, 0, COUNT, addresses);
    return result;
}

JNIEXPORT jint JNICALL Java_com_qualelor_sarcontroller_SarJNI_SarReadReg(JNIEnv *env, jclass clazz, jint reg) {
    int i = find(reg);
    return i < 0 ? -1 : values[i];
}

JNIEXPORT jint JNICALL Java_com_qualelor_sarcontroller_SarJNI_SarWriteReg(JNIEnv *env, jclass clazz, jint reg, jint data) {
    int i = find(reg);
    if (i < 0) {
        return -1;
    }
    values[i] = data;
    return 0;
}
