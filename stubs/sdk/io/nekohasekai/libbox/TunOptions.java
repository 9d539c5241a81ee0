// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The tun inbound of the config as the engine hands it to PlatformInterface.openTun.
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    private final List<String> includePackage;
    private final List<String> excludePackage;

    TunOptions(JSONObject tun) {
        // Only the mtu, auto_route, address, route and package fields of the tun inbound are read
        // in this stub; any other tun setting in the config is dropped, while libbox passes on the
        // full inbound options.
        mtu = tun.optInt("mtu", 0);
        autoRoute = tun.optBoolean("auto_route", false);
        split(strings(tun, "address"), inet4Address, inet6Address);
        split(strings(tun, "route_address"), inet4RouteAddress, inet6RouteAddress);
        split(strings(tun, "route_exclude_address"), inet4RouteExcludeAddress, inet6RouteExcludeAddress);
        includePackage = strings(tun, "include_package");
        excludePackage = strings(tun, "exclude_package");
    }

    // A field may hold one string or an array of strings.
    private static List<String> strings(JSONObject tun, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = tun.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) values.add(array.optString(i));
        } else if (!tun.optString(key, "").isEmpty()) {
            values.add(tun.optString(key));
        }
        return values;
    }

    private static void split(List<String> cidrs, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        for (String cidr : cidrs) {
            RoutePrefix prefix = new RoutePrefix(cidr);
            (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
        }
    }

    // Without explicit routes an auto-routed family takes its whole range.
    private List<RoutePrefix> range(List<RoutePrefix> routes, List<RoutePrefix> addresses, String all) {
        if (!routes.isEmpty() || !autoRoute || addresses.isEmpty()) return routes;
        List<RoutePrefix> whole = new ArrayList<>();
        whole.add(new RoutePrefix(all));
        return whole;
    }

    // Each call starts a new pass over the list.
    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        final Iterator<RoutePrefix> iterator = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public RoutePrefix next() { return iterator.next(); }
        };
    }

    private static StringIterator names(final List<String> list) {
        final Iterator<String> iterator = list.iterator();
        return new StringIterator() {
            public int len() { return list.size(); }
            public boolean hasNext() { return iterator.hasNext(); }
            public String next() { return iterator.next(); }
        };
    }

    public int getMtu() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4Address() { return prefixes(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return prefixes(inet6Address); }
    public RoutePrefixIterator getInet4RouteAddress() { return prefixes(inet4RouteAddress); }
    public RoutePrefixIterator getInet6RouteAddress() { return prefixes(inet6RouteAddress); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes(inet4RouteExcludeAddress); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes(inet6RouteExcludeAddress); }
    public RoutePrefixIterator getInet4RouteRange() { return prefixes(range(inet4RouteAddress, inet4Address, "0.0.0.0/0")); }
    public RoutePrefixIterator getInet6RouteRange() { return prefixes(range(inet6RouteAddress, inet6Address, "::/0")); }
    // The stand-in names no DNS server of its own, so the platform picks its fallback.
    public StringBox getDnsServerAddress() { return new StringBox(""); }
    public StringIterator getIncludePackage() { return names(includePackage); }
    public StringIterator getExcludePackage() { return names(excludePackage); }
}
