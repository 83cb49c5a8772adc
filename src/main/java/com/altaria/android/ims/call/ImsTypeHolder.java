package com.altaria.android.ims.call;

/**
 * Static shortcuts to the objects of one ImsTypeProvider. All fields stay null until initialize
 * runs.
 */
public class ImsTypeHolder {

    public static ImsTypeProvider provider;
    public static ImsTypeProvider.CallCounters callCounters;
    public static ImsTypeProvider.QualityCounters qualityCounters;
    public static ImsTypeProvider.ErrorCodes errorCodes;
    public static ImsTypeProvider.MediaStats mediaStats;
    public static ImsTypeProvider.AudioStats audioStats;
    public static ImsTypeProvider.VideoStats videoStats;
    public static ImsTypeProvider.NetworkStats networkStats;
    public static ImsTypeProvider.CallTimers callTimers;
    public static ImsTypeProvider.EmptyConfig emptyConfig;
    public static ImsTypeProvider.SessionInfo sessionInfo;
    public static ImsTypeProvider.DeviceInfo deviceInfo;
    public static ImsTypeProvider.RegistrationInfo registrationInfo;

    /**
     * main must be non-null. Each getter is called once and its result kept, so later changes to
     * what main returns show only after initialize runs again.
     */
    public static final void initialize(ImsTypeProvider main) {
        provider = main;
        callCounters = main.getCallCounters();
        qualityCounters = main.getQualityCounters();
        errorCodes = main.getErrorCodes();
        mediaStats = main.getMediaStats();
        audioStats = main.getAudioStats();
        videoStats = main.getVideoStats();
        networkStats = main.getNetworkStats();
        callTimers = main.getCallTimers();
        emptyConfig = main.getEmptyConfig();
        sessionInfo = main.getSessionInfo();
        deviceInfo = main.getDeviceInfo();
        registrationInfo = main.getRegistrationInfo();
    }
}
