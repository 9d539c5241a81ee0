// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    private static SetupOptions setupOptions;
    private static String locale;

    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
        // The options are only stored in this stub; libbox uses these paths to set up its working
        // directories.
        setupOptions = options;
    }

    public static void setLocale(String localeTag) {
        locale = localeTag;
    }

    // Parses the config and rejects one without inbounds or outbounds.
    public static void checkConfig(String configContent) throws Exception {
        JSONObject config = new JSONObject(configContent);
        JSONArray inbounds = config.optJSONArray("inbounds");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0) throw new Exception("config has no inbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("config has no outbounds");
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platformInterface) {
        return new CommandServer(handler, platformInterface);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
