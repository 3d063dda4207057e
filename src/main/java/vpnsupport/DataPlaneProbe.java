package vpnsupport;

// One look at the data plane: the core, the local inbounds, the TUN and tun2socks, and optionally
// traffic through the inbounds.
public final class DataPlaneProbe {
    public boolean xrayAlive;
    public boolean socksOpen;
    public boolean mixedOpen;
    public boolean httpOpen;
    public boolean tunFdPresent;
    public boolean tun2socksRunning;
    public boolean tun2socksThreadAlive;
    public boolean tun2socksStopped;
    public boolean dnsProbeOk;
    public boolean httpsProbeOk;
    public String error = "";
}
