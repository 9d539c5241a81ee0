// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void setDefaultLogLevel(int level);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeStatus(StatusMessage message);

    void writeLogs(LogIterator messageList);

    void clearLogs();

    void writeGroups(OutboundGroupIterator message);

    void writeConnectionEvents(ConnectionEvents events);
}
