/*
 * Stand-in for the zaldaVan media engine's native library "esclient", which cannot be had.
 * Plain C against JNI for com.velnofen.zaldavan.EsEngineJni: no audio, no RTP. Every call
 * succeeds with ES_OK (0); createSession hands out positive ids; the engine's event queue,
 * read by getEvent (polled by ZaldaVanManager), gets the events a real engine would report:
 * START_OK/STOP_DONE for sessions, DTMF_SEND_DONE for DTMF, PLAY_START_OK then PLAY_FINISH for a
 * one-shot local playback, PLAY_START_OK for a repeating one and PLAY_STOP_DONE when it is
 * stopped, ROUTE_CHANGED_* for routing. The Java-to-native event forwarders of EsEngineJni's
 * listener classes are fired only by listeners the real library makes, and are left out.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define ES_OK 0

#define EVT_START_OK 0x1111
#define EVT_STOP_DONE 0x1121
#define EVT_DTMF_SEND_DONE 0x1621
#define EVT_PLAY_START_OK 0x1411
#define EVT_PLAY_STOP_DONE 0x1421
#define EVT_PLAY_FINISH 0x1422
#define EVT_ROUTE_CHANGED_EARPIECE 0x1801

#define NW_RES_UNKNOWN 0
#define NW_RES_GOOD 1

#define QUEUE_SIZE 64

#define FN(name) JNICALL Java_com_velnofen_zaldavan_EsEngineJni_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct { jint sessionId, eventCode; } queue[QUEUE_SIZE];
static int head, count;
static jint nextSessionId = 1;
static int repeatingPlayback;
static int monitoring;

static void post(jint sessionId, jint eventCode) {
    pthread_mutex_lock(&lock);
    if (count < QUEUE_SIZE) {
        int tail = (head + count) % QUEUE_SIZE;
        queue[tail].sessionId = sessionId;
        queue[tail].eventCode = eventCode;
        count++;
    }
    pthread_mutex_unlock(&lock);
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, jint value) {
    if (obj == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
    if (id != NULL) (*env)->SetIntField(env, obj, id, value);
}

/* Engine */
jint FN(initialize)(JNIEnv *env, jobject self, jobject configPathInfo, jobject context) { return ES_OK; }
jint FN(activateEngine)(JNIEnv *env, jobject self, jint moduleType, jint audioMode, jint bluetoothUsage) { return ES_OK; }
jint FN(activateEngineSpecifyBluetoothUsage)(JNIEnv *env, jobject self, jint moduleType, jint audioMode,
        jint bluetoothUsage, jboolean useAndroidApi) { return ES_OK; }
jint FN(inactivateEngine)(JNIEnv *env, jobject self) { return ES_OK; }
jint FN(message)(JNIEnv *env, jobject self, jint msgid) { return ES_OK; }
jint FN(messageBluetooth)(JNIEnv *env, jobject self, jint event, jobject device) { return ES_OK; }
jint FN(setLogLevel)(JNIEnv *env, jclass cls, jint level) { return ES_OK; }

jint FN(shutdown)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    head = count = 0;
    repeatingPlayback = 0;
    pthread_mutex_unlock(&lock);
    return ES_OK;
}

/* Takes the oldest event into eventInfo and returns how many are left; an empty queue writes
 * event code 0 and returns 0. */
jint FN(getEvent)(JNIEnv *env, jobject self, jobject eventInfo) {
    jint sessionId = 0, eventCode = 0, left;
    pthread_mutex_lock(&lock);
    if (count > 0) {
        sessionId = queue[head].sessionId;
        eventCode = queue[head].eventCode;
        head = (head + 1) % QUEUE_SIZE;
        count--;
    }
    left = count;
    pthread_mutex_unlock(&lock);
    setIntField(env, eventInfo, "sessionId", sessionId);
    setIntField(env, eventInfo, "eventCode", eventCode);
    return left;
}

/* Sessions and RTP */
jint FN(createSession)(JNIEnv *env, jobject self, jint protocolId, jobject socketInfo) {
    pthread_mutex_lock(&lock);
    jint id = nextSessionId++;
    if (nextSessionId <= 0) nextSessionId = 1;
    pthread_mutex_unlock(&lock);
    return id;
}
jint FN(deleteSession)(JNIEnv *env, jobject self, jint sessionId) { return ES_OK; }
jint FN(sessionStart)(JNIEnv *env, jobject self, jint sessionId, jobject remoteSocketInfo, jint payloadType,
        jint codecId, jobject codecInfo, jint encodeLength, jobject delayRecovery) {
    post(sessionId, EVT_START_OK);
    return ES_OK;
}
/* The report is left as Java allocated it (zeroed). */
jint FN(sessionStop)(JNIEnv *env, jobject self, jint sessionId, jobject sessionReport) {
    post(sessionId, EVT_STOP_DONE);
    return ES_OK;
}
jint FN(sessionGetReport)(JNIEnv *env, jobject self, jint sessionId, jobject sessionReport) { return ES_OK; }
jint FN(sessionSetSrtpOption)(JNIEnv *env, jobject self, jint sessionId, jobject local, jobject remote) { return ES_OK; }
jint FN(sessionSetEnhancer)(JNIEnv *env, jobject self, jint sessionId, jint onOff) { return ES_OK; }
jint FN(sessionSetCodecMode)(JNIEnv *env, jobject self, jint sessionId, jobject codecOption) { return ES_OK; }
jint FN(sessionCallMonitor)(JNIEnv *env, jobject self, jint sessionId, jint mode, jobject info) { return ES_OK; }
jint FN(sessionControlRTPSend)(JNIEnv *env, jobject self, jint sessionId, jint rtpMode) { return ES_OK; }
jint FN(sessionSetDelayRecoveryControl)(JNIEnv *env, jobject self, jint sessionId, jobject info) { return ES_OK; }
jint FN(startRTPSend)(JNIEnv *env, jobject self, jint protocolId, jobject local, jobject remote,
        jint payloadType, jint rtpMode) { return ES_OK; }
jint FN(stopRTPSend)(JNIEnv *env, jobject self) { return ES_OK; }
jint FN(setIpPrecedence)(JNIEnv *env, jobject self, jint sessionId) { return ES_OK; }
jint FN(setForceDelayRecoveryControl)(JNIEnv *env, jobject self, jint onOff) { return ES_OK; }
jint FN(setForceCompression)(JNIEnv *env, jobject self, jint onOff) { return ES_OK; }
jint FN(setDefaultForceCompression)(JNIEnv *env, jobject self, jint onOff) { return ES_OK; }

/* DTMF */
jint FN(sessionSendOutbandDtmf)(JNIEnv *env, jobject self, jint sessionId, jint dtmfCode, jint time,
        jint volume, jint timeOut, jint gain) {
    post(sessionId, EVT_DTMF_SEND_DONE);
    return ES_OK;
}
jint FN(sessionSendOutbandDtmfRfc2833)(JNIEnv *env, jobject self, jint sessionId, jint dtmfCode, jint time,
        jint volume, jint timeOut, jint gain) {
    post(sessionId, EVT_DTMF_SEND_DONE);
    return ES_OK;
}

/* Local playback. EsEngineJni names the ints loopMode, sampleRate, volume, fileFormatType; its
 * caller ZaldaVanManager passes (fileType 0, gain 0, repeat, mix), and this follows the caller. */
jint FN(startLocalPlayback)(JNIEnv *env, jobject self, jbyteArray path, jint fileType, jint gain,
        jint repeat, jint mix) {
    post(0, EVT_PLAY_START_OK);
    pthread_mutex_lock(&lock);
    repeatingPlayback = repeat != 0;
    pthread_mutex_unlock(&lock);
    if (!repeat) post(0, EVT_PLAY_FINISH);
    return ES_OK;
}
jint FN(stopLocalPlayback)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int wasRepeating = repeatingPlayback;
    repeatingPlayback = 0;
    pthread_mutex_unlock(&lock);
    if (wasRepeating) post(0, EVT_PLAY_STOP_DONE);
    return ES_OK;
}
jint FN(setLocalPlaybackProcessing)(JNIEnv *env, jobject self, jint enable) { return ES_OK; }

/* Audio processing */
jint FN(setAudioMode)(JNIEnv *env, jclass cls, jint moduleType, jint audioMode, jint bluetoothUsage) { return ES_OK; }
jint FN(controlMicGain)(JNIEnv *env, jobject self, jint gainType, jint gainDb, jint gainMode) { return ES_OK; }
jint FN(controlSpkGain)(JNIEnv *env, jobject self, jint gainType, jint gainDb, jint gainMode) { return ES_OK; }
jint FN(setMicAgc)(JNIEnv *env, jobject self, jint gainType, jint agcOnOff) { return ES_OK; }
jint FN(noiseReduct)(JNIEnv *env, jobject self, jint mode) { return ES_OK; }
jint FN(echoReduct)(JNIEnv *env, jobject self, jint spkDb) { return ES_OK; }
jint FN(spkEchoReduct)(JNIEnv *env, jobject self, jint spkDb) { return ES_OK; }
jint FN(earEchoReduct)(JNIEnv *env, jobject self, jint spkDb) { return ES_OK; }
jint FN(setEQFilter)(JNIEnv *env, jobject self, jobject info) { return ES_OK; }
jint FN(setAgcModule)(JNIEnv *env, jclass cls, jint moduleType) { return ES_OK; }
jint FN(setAudioParam)(JNIEnv *env, jclass cls, jobject mic, jobject spk) { return ES_OK; }
jint FN(setEchoReductModule)(JNIEnv *env, jclass cls, jint moduleType) { return ES_OK; }
jint FN(setNoiseReductModule)(JNIEnv *env, jclass cls, jint moduleType) { return ES_OK; }

/* Routing and Bluetooth */
jint FN(setRouting)(JNIEnv *env, jobject self, jint route) { return ES_OK; }
jint FN(setRoutingAsync)(JNIEnv *env, jobject self, jint route) {
    post(0, EVT_ROUTE_CHANGED_EARPIECE + (route >= 1 && route <= 3 ? route - 1 : 0));
    return ES_OK;
}
jint FN(startBluetooth)(JNIEnv *env, jobject self) { return ES_OK; }
jint FN(stopBluetooth)(JNIEnv *env, jobject self) { return ES_OK; }
jint FN(setBluetoothConnection)(JNIEnv *env, jobject self, jint connectTiming) { return ES_OK; }

/* Vibrator */
jint FN(startVibrator)(JNIEnv *env, jobject self, jint usage) { return ES_OK; }
jint FN(stopVibrator)(JNIEnv *env, jobject self) { return ES_OK; }
jint FN(startVibratorPlayback)(JNIEnv *env, jobject self, jbyteArray uri, jint usage, jint loopMode,
        jint amplitude, jint triggerInterval) { return ES_OK; }
jint FN(startVibratorPlaybackUri)(JNIEnv *env, jobject self, jobject uri, jint usage, jint loopMode,
        jint amplitude, jint triggerInterval) { return ES_OK; }
jint FN(stopVibratorPlayback)(JNIEnv *env, jobject self) { return ES_OK; }

/* Network monitoring: there is no path to measure, so a running monitor reports good. */
jint FN(setNwMonitoringSocket)(JNIEnv *env, jclass cls, jint protocol, jobject local, jobject remote) { return ES_OK; }
jint FN(sessionSetPingSocket)(JNIEnv *env, jclass cls, jint sessionId, jint protocol, jobject local,
        jobject remote) { return ES_OK; }
jint FN(startNwMonitoring)(JNIEnv *env, jclass cls, jobject info) { monitoring = 1; return ES_OK; }
jint FN(restartNwMonitoring)(JNIEnv *env, jclass cls, jobject info) { monitoring = 1; return ES_OK; }
jint FN(stopNwMonitoring)(JNIEnv *env, jclass cls) { monitoring = 0; return ES_OK; }
jint FN(getNwMonitoringResult)(JNIEnv *env, jclass cls, jobject result) {
    setIntField(env, result, "result", monitoring ? NW_RES_GOOD : NW_RES_UNKNOWN);
    return ES_OK;
}
jint FN(sessionGetNwMonitoringResult)(JNIEnv *env, jclass cls, jint sessionId, jobject result) {
    setIntField(env, result, "result", monitoring ? NW_RES_GOOD : NW_RES_UNKNOWN);
    return ES_OK;
}
jint FN(setNwMonitoringAlarm)(JNIEnv *env, jclass cls, jint alarm) { return ES_OK; }
jint FN(setNwMonitoringIpPrecedence)(JNIEnv *env, jclass cls, jint ipPrecedence) { return ES_OK; }
