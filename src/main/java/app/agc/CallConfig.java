package app.agc;

import android.content.Context;

import app.sdp.MediaEngine;

public class CallConfig {
    private final String localAddress;
    private final String host;
    private final int flags;
    private final int protocol;
    private final int port;
    private final int timeout;

    public CallConfig(Context context) {
        // Host and port are read only here, so later changes to the stored settings are not seen
        // by an existing instance.
        SettingUtils timerDialer = new SettingUtils(context, "spitz.call", 1);
        this.host = timerDialer.getText(1245188);
        this.port = timerDialer.getNumber(1114184);
        this.protocol = 0;
        this.localAddress = "0.0.0.0";
        this.timeout = 60000;
        this.flags = 0;
    }

    public MediaEngine.CodecInfo toParams() {
        return new MediaEngine.CodecInfo(this.host, this.port, this.protocol, this.localAddress, this.timeout, this.flags);
    }

    public String getLocalAddress() {
        return this.localAddress;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public String getHost() {
        return this.host;
    }

    public int getProtocol() {
        return this.protocol;
    }

    public int getPort() {
        return this.port;
    }
}
