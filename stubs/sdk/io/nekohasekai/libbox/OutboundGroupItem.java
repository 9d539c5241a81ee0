// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
    private final String tag;
    private final int urlTestDelay;

    OutboundGroupItem(String tag, int urlTestDelay) {
        this.tag = tag;
        this.urlTestDelay = urlTestDelay;
    }

    public String getTag() { return tag; }
    public int getUrlTestDelay() { return urlTestDelay; }
}
