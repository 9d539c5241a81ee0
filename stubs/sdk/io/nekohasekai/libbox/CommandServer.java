// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs the service of one config: opens the tun and follows the default interface. It forwards no packets.
public final class CommandServer {
    private static final int PROBE_TIMEOUT_MS = 1000;
    // The started server that command clients connect to.
    private static volatile CommandServer started;

    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private volatile JSONObject config;
    private int tunFd = -1;
    private InterfaceUpdateListener monitor;
    private volatile String defaultInterfaceName = "";

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    static CommandServer started() {
        return started;
    }

    public void start() throws Exception {
        // This only records the server for a CommandClient in the same process; libbox's command
        // server listens on a local socket that clients connect to.
        started = this;
    }

    public void close() throws Exception {
        if (started == this) started = null;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        Libbox.checkConfig(configContent);
        JSONObject parsed = new JSONObject(configContent);
        // Only the tun is opened and the default interface followed here; libbox starts the
        // sing-box engine with this config, which routes the traffic.
        closeService();
        JSONArray inbounds = parsed.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                tunFd = platform.openTun(new TunOptions(inbound));
                break;
            }
        }
        monitor = new InterfaceUpdateListener() {
            public void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained) {
                defaultInterfaceName = interfaceName;
            }
        };
        platform.startDefaultInterfaceMonitor(monitor);
        config = parsed;
    }

    // The platform owns the tun descriptor and closes it after this.
    public synchronized void closeService() throws Exception {
        config = null;
        tunFd = -1;
        InterfaceUpdateListener listener = monitor;
        monitor = null;
        if (listener != null) platform.closeDefaultInterfaceMonitor(listener);
    }

    // No packets pass through the stand-in, so there is no traffic to count.
    StatusMessage status() {
        return new StatusMessage(0L, 0L, 0L, 0L);
    }

    // Each urltest group with the TCP connect delay of its members that name a server; 0 when unreachable.
    List<OutboundGroup> groups() {
        List<OutboundGroup> groups = new ArrayList<>();
        JSONObject current = config;
        if (current == null) return groups;
        JSONArray outbounds = current.optJSONArray("outbounds");
        Map<String, JSONObject> byTag = new LinkedHashMap<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null) byTag.put(outbound.optString("tag"), outbound);
        }
        Map<String, Integer> delays = new HashMap<>();
        for (JSONObject outbound : byTag.values()) {
            // Only urltest groups are listed here. A member's delay is a direct TCP connect time
            // to its server, not the URL test through the outbound that sing-box runs.
            if (!"urltest".equals(outbound.optString("type"))) continue;
            JSONArray members = outbound.optJSONArray("outbounds");
            List<OutboundGroupItem> items = new ArrayList<>();
            for (int i = 0; members != null && i < members.length(); i++) {
                String tag = members.optString(i);
                JSONObject member = byTag.get(tag);
                if (member == null || member.optString("server").isEmpty()) continue;
                String target = member.optString("server") + ":" + member.optInt("server_port", 443);
                Integer delay = delays.get(target);
                if (delay == null) {
                    delay = connectDelay(member.optString("server"), member.optInt("server_port", 443));
                    delays.put(target, delay);
                }
                items.add(new OutboundGroupItem(tag, delay));
            }
            groups.add(new OutboundGroup(items));
        }
        return groups;
    }

    private static int connectDelay(String host, int port) {
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            return (int) Math.max(1L, (System.nanoTime() - begin) / 1_000_000L);
        } catch (Exception e) {
            return 0;
        }
    }
}
