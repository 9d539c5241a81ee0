// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

// Connects to the started CommandServer and sends the subscribed updates every status interval.
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private Thread updates;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        final CommandServer server = CommandServer.started();
        if (server == null) throw new Exception("command server is not started");
        handler.connected();
        // Only status (1) and group (2) subscriptions get updates in this stub; a logs
        // subscription never receives writeLogs, unlike libbox, which streams the engine's log
        // lines to the client.
        if (!options.hasCommand(1) && !options.hasCommand(2)) return;
        final long intervalMs = options.getStatusInterval() > 0 ? options.getStatusInterval() / 1_000_000L : 1000L;
        updates = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        if (options.hasCommand(1)) handler.writeStatus(server.status());
                        if (options.hasCommand(2)) {
                            List<OutboundGroup> measured = server.groups();
                            if (Thread.currentThread().isInterrupted()) break;
                            handler.writeGroups(groups(measured));
                        }
                        Thread.sleep(intervalMs);
                    }
                } catch (InterruptedException ignored) {
                    // disconnect() ends the updates.
                }
            }
        }, "libbox-command-client");
        updates.setDaemon(true);
        updates.start();
    }

    public void disconnect() throws Exception {
        Thread thread = updates;
        updates = null;
        if (thread != null) thread.interrupt();
    }

    private static OutboundGroupIterator groups(List<OutboundGroup> list) {
        final Iterator<OutboundGroup> iterator = list.iterator();
        return new OutboundGroupIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public OutboundGroup next() { return iterator.next(); }
        };
    }
}
