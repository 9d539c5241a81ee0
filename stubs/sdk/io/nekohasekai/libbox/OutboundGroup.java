// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class OutboundGroup {
    private final List<OutboundGroupItem> items;

    OutboundGroup(List<OutboundGroupItem> items) {
        this.items = items;
    }

    public OutboundGroupItemIterator getItems() {
        final Iterator<OutboundGroupItem> iterator = items.iterator();
        return new OutboundGroupItemIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public OutboundGroupItem next() { return iterator.next(); }
        };
    }
}
