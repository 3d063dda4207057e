// Stand-in for the tun2socks library's log level type.
package tunlog;

public enum LogLevel {
    INFO
}
