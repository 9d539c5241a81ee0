// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

// The stand-in engine sends no notifications of its own; the app only reads these.
public final class Notification {
    private String title;
    private String body;
    private int typeID;

    public String getTitle() { return title; }
    public String getBody() { return body; }
    public int getTypeID() { return typeID; }
}
