// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
    // Command numbers as the app uses them: 0 logs, 1 status, 2 outbound groups.
    private final List<Integer> commands = new ArrayList<>();
    // Nanoseconds between two updates.
    private long statusInterval;

    public void addCommand(int command) { commands.add(command); }

    boolean hasCommand(int command) { return commands.contains(command); }

    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long value) { statusInterval = value; }
}
