// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    // DNS answer as the platform gives it: an rcode, or addresses one per line.
    private int rcode = -1;
    private String addresses;

    public void errorCode(int code) { rcode = code; }

    public void success(String result) { addresses = result; }
}
