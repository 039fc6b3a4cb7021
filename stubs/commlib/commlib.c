/*
 * Stand-in for libcommlib.so, the navigation app's native library behind
 * cz.talriria.bor3.CommLib. No navigation app runs here: this library only keeps
 * the state the app's calls imply (initialised or not, the callbacks registered,
 * the route given to navigate) and never raises an event. Only the natives the
 * app calls are here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define MAX_CALLBACKS 32

typedef struct {
	jobject listener;	/* global reference */
	jint events;
} Callback;

typedef struct {
	jlong x;
	jlong y;
	char *address;		/* modified UTF-8, may be NULL */
} WayPoint;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialised = 0;
static Callback callbacks[MAX_CALLBACKS];
static int callbackCount = 0;
static WayPoint *route = NULL;
static int routeCount = 0;

static void clearRoute(void) {
	int i;
	for (i = 0; i < routeCount; i++) {
		free(route[i].address);
	}
	free(route);
	route = NULL;
	routeCount = 0;
}

static void clearCallbacks(JNIEnv *env) {
	int i;
	for (i = 0; i < callbackCount; i++) {
		(*env)->DeleteGlobalRef(env, callbacks[i].listener);
	}
	callbackCount = 0;
}

JNIEXPORT jstring JNICALL Java_cz_talriria_bor3_CommLib_getVersionString(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_initialise(JNIEnv *env, jobject self,
		jstring xmlSettingFile, jint autoBackground, jint autoConnect, jint autoText2speech, jint antiLock) {
	pthread_mutex_lock(&lock);
	initialised = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_deinitialise(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	clearCallbacks(env);
	clearRoute();
	initialised = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* The same listener registered again for the same event is kept once. */
JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_registerCallbackEx(JNIEnv *env, jobject self,
		jobject cl, jint events) {
	int i;
	jint result = 0;
	pthread_mutex_lock(&lock);
	if (!initialised || cl == NULL) {
		result = -1;
	} else {
		for (i = 0; i < callbackCount; i++) {
			if (callbacks[i].events == events && (*env)->IsSameObject(env, callbacks[i].listener, cl)) {
				break;
			}
		}
		if (i == callbackCount) {
			if (callbackCount == MAX_CALLBACKS) {
				result = -1;
			} else {
				callbacks[callbackCount].listener = (*env)->NewGlobalRef(env, cl);
				callbacks[callbackCount].events = events;
				callbackCount++;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_unregisterCallbacksAll(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	clearCallbacks(env);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* No navigation app runs here. */
JNIEXPORT jboolean JNICALL Java_cz_talriria_bor3_CommLib_isApplicationRunning(JNIEnv *env, jclass cls) {
	return JNI_FALSE;
}

/* Returns at once: there is no navigation app to wait for. */
JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_waitForGoodState(JNIEnv *env, jobject self) {
	jint result;
	pthread_mutex_lock(&lock);
	result = initialised ? 0 : -1;
	pthread_mutex_unlock(&lock);
	return result;
}

/* Quitting the navigation ends its route. */
JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_quitBeOnRoad(JNIEnv *env, jobject self, jint saveXml) {
	jint result = -1;
	pthread_mutex_lock(&lock);
	if (initialised) {
		clearRoute();
		result = 0;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_ShowMessage(JNIEnv *env, jobject self,
		jstring message, jint showFor, jboolean numbers) {
	return initialised ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_showCoordinatesOnMap(JNIEnv *env, jobject self,
		jlong longtitude, jlong latitude, jlong zoom) {
	return initialised ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_BringApplicationToBackground(JNIEnv *env, jobject self,
		jobject callerId, jint terminal) {
	return initialised ? 0 : -1;
}

/*
 * type 0 starts a route, 1 adds the points to the route, 2 replaces the route.
 * The points are kept in the order given (nothing here optimises them).
 */
JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_navigate(JNIEnv *env, jobject self,
		jlongArray X, jlongArray Y, jobjectArray addresses, jint type, jboolean optimize) {
	jint n, i;
	jlong *xs, *ys;
	WayPoint *points;
	if (X == NULL || Y == NULL) {
		return -1;
	}
	n = (*env)->GetArrayLength(env, X);
	if ((*env)->GetArrayLength(env, Y) < n) {
		n = (*env)->GetArrayLength(env, Y);
	}
	pthread_mutex_lock(&lock);
	if (!initialised) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	if (type != 1) {
		clearRoute();
	}
	points = realloc(route, (routeCount + n + 1) * sizeof(WayPoint));
	if (points == NULL) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	route = points;
	xs = (*env)->GetLongArrayElements(env, X, NULL);
	ys = (*env)->GetLongArrayElements(env, Y, NULL);
	for (i = 0; i < n; i++) {
		WayPoint *wp = &route[routeCount + i];
		jstring s = NULL;
		wp->x = xs[i];
		wp->y = ys[i];
		wp->address = NULL;
		if (addresses != NULL && i < (*env)->GetArrayLength(env, addresses)) {
			s = (jstring) (*env)->GetObjectArrayElement(env, addresses, i);
		}
		if (s != NULL) {
			const char *c = (*env)->GetStringUTFChars(env, s, NULL);
			wp->address = strdup(c);
			(*env)->ReleaseStringUTFChars(env, s, c);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	routeCount += n;
	(*env)->ReleaseLongArrayElements(env, X, xs, JNI_ABORT);
	(*env)->ReleaseLongArrayElements(env, Y, ys, JNI_ABORT);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_getWayPointsCount(JNIEnv *env, jobject self) {
	jint n;
	pthread_mutex_lock(&lock);
	n = routeCount;
	pthread_mutex_unlock(&lock);
	return n;
}

/* Fills the arrays with as many route points as they hold; returns the route's length. */
JNIEXPORT jint JNICALL Java_cz_talriria_bor3_CommLib_getWayPoints(JNIEnv *env, jobject self,
		jlongArray outX, jlongArray outY, jobjectArray outAddresses) {
	jint i, n;
	pthread_mutex_lock(&lock);
	n = routeCount;
	for (i = 0; i < routeCount; i++) {
		if (outX != NULL && i < (*env)->GetArrayLength(env, outX)) {
			(*env)->SetLongArrayRegion(env, outX, i, 1, &route[i].x);
		}
		if (outY != NULL && i < (*env)->GetArrayLength(env, outY)) {
			(*env)->SetLongArrayRegion(env, outY, i, 1, &route[i].y);
		}
		if (outAddresses != NULL && i < (*env)->GetArrayLength(env, outAddresses)) {
			jstring s = route[i].address != NULL ? (*env)->NewStringUTF(env, route[i].address) : NULL;
			(*env)->SetObjectArrayElement(env, outAddresses, i, s);
			if (s != NULL) {
				(*env)->DeleteLocalRef(env, s);
			}
		}
	}
	pthread_mutex_unlock(&lock);
	return n;
}
