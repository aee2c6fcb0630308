/*
 * Stand-in for the device's TTS library libAisound.so (the engine of the read-aloud plug-in), which can't be had:
 * com.zalratec.tts.TtsJni loads it and calls the native methods below. It does no real synthesis. JniCreate opens
 * the plug-in's voice resource (speakV1.irf, downloaded by the reader) as the engine would; JniSpeak "reads" a text
 * as silence in the form TtsServer's AudioTrack plays (16 kHz mono 16-bit PCM, 100 ms a character), handing each
 * character's audio to TtsJni.onJniOutData and its position (bytes into the UTF-16 text, as TtsServer and
 * ReadPageView2 count it) to TtsJni.onJniWatchCB, until the text ends or JniStop is called. Built by the pom with
 * the machine's gcc into target/native, which surefire puts first on java.library.path.
 */
#include <jni.h>
#include <stdio.h>

#define PLAY_STATUS_STOP 0
#define PLAY_STATUS_SPEAK 1
#define PLAY_STATUS_FINISH 2
#define CHAR_BYTES 3200
#define PARAMS 64

static volatile int status = PLAY_STATUS_STOP;
static volatile int stopped = 0;
static int created = 0;
static int speed = 0, volume = 0, role = 3;
static int params[PARAMS];

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniCreate(JNIEnv *env, jclass cls, jstring path)
{
	const char *name;
	FILE *f;
	if (path == NULL)
		return -1;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL)
		return -1;
	fclose(f);
	created = 1;
	status = PLAY_STATUS_STOP;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniDestory(JNIEnv *env, jclass cls)
{
	stopped = 1;
	created = 0;
	status = PLAY_STATUS_STOP;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniIsPlaying(JNIEnv *env, jclass cls)
{
	return status;
}

JNIEXPORT jboolean JNICALL Java_com_zalratec_tts_TtsJni_JniIsCreated(JNIEnv *env, jclass cls)
{
	return created ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniGetVersion(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniSetDefSpeed(JNIEnv *env, jclass cls, jint value)
{
	speed = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniSetDefVolume(JNIEnv *env, jclass cls, jint value)
{
	volume = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniSetDefRole(JNIEnv *env, jclass cls, jint value)
{
	role = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniSpeak(JNIEnv *env, jclass cls, jstring text)
{
	jmethodID out = (*env)->GetStaticMethodID(env, cls, "onJniOutData", "(I[B)V");
	jmethodID watch = (*env)->GetStaticMethodID(env, cls, "onJniWatchCB", "(II)V");
	jsize n, i;
	jbyteArray pcm;
	if (text == NULL || out == NULL || watch == NULL)
		return -1;
	n = (*env)->GetStringLength(env, text);
	pcm = (*env)->NewByteArray(env, CHAR_BYTES);
	if (pcm == NULL)
		return -1;
	stopped = 0;
	status = PLAY_STATUS_SPEAK;
	for (i = 0; i < n && !stopped && !(*env)->ExceptionCheck(env); i++) {
		(*env)->CallStaticVoidMethod(env, cls, watch, i * 2, 0);
		(*env)->CallStaticVoidMethod(env, cls, out, CHAR_BYTES, pcm);
	}
	(*env)->DeleteLocalRef(env, pcm);
	if (status == PLAY_STATUS_SPEAK)
		status = PLAY_STATUS_FINISH;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniStop(JNIEnv *env, jclass cls)
{
	stopped = 1;
	status = PLAY_STATUS_STOP;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniSetParam(JNIEnv *env, jclass cls, jint key, jint value)
{
	if (key < 0 || key >= PARAMS)
		return -1;
	params[key] = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniGetParam(JNIEnv *env, jclass cls, jint key)
{
	return key < 0 || key >= PARAMS ? 0 : params[key];
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniGetRole(JNIEnv *env, jclass cls)
{
	return role;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniGetSpeed(JNIEnv *env, jclass cls)
{
	return speed;
}

JNIEXPORT jint JNICALL Java_com_zalratec_tts_TtsJni_JniGetVolume(JNIEnv *env, jclass cls)
{
	return volume;
}
