/*
 * Stand-in for the app's native jellyfish renderer (library jh): not the real one.
 * It keeps the counts of each kind and owns the music: a double tap plays the next
 * of the music tracks 0-22 through FullscreenActivity.makeSound, or stops it.
 */
#include <jni.h>

#define NUM_TRACKS 23

static jclass activity_class;
static int kurage[5];
static int playing_track = -1;
static int last_track = -1;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	jclass cls = (*env)->FindClass(env, "dordatia/jellyfishheaven/FullscreenActivity");
	if (cls == NULL) {
		return JNI_ERR;
	}
	activity_class = (*env)->NewGlobalRef(env, cls);
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_dordatia_jellyfishheaven_FullscreenActivity_nativeSetKurage(
		JNIEnv *env, jclass cls, jint mizu, jint giya, jint tako, jint aka, jint hana) {
	kurage[0] = mizu;
	kurage[1] = giya;
	kurage[2] = tako;
	kurage[3] = aka;
	kurage[4] = hana;
}

JNIEXPORT void JNICALL Java_dordatia_jellyfishheaven_FullscreenActivity_nativeSetBGMStopped(
		JNIEnv *env, jclass cls, jint n) {
	if (n == playing_track) {
		playing_track = -1;
	}
}

JNIEXPORT void JNICALL Java_dordatia_jellyfishheaven_MyGLSurfaceView_nativeDoubleTap(
		JNIEnv *env, jclass cls) {
	if (playing_track >= 0) {
		playing_track = -1;
		(*env)->CallStaticVoidMethod(env, activity_class,
				(*env)->GetStaticMethodID(env, activity_class, "stopSound", "()V"));
	} else {
		last_track = (last_track + 1) % NUM_TRACKS;
		playing_track = last_track;
		(*env)->CallStaticVoidMethod(env, activity_class,
				(*env)->GetStaticMethodID(env, activity_class, "makeSound", "(I)V"), playing_track);
	}
}
