// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    LocalDNSTransport localDNSTransport();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean includeAllNetworks();

    void clearDNSCache();

    WIFIState readWIFIState();

    boolean usePlatformAutoDetectInterfaceControl();

    StringIterator systemCertificates();

    boolean underNetworkExtension();

    void sendNotification(Notification notification) throws Exception;
}
