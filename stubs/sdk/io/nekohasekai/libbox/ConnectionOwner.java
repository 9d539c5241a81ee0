// Stand-in for libbox (io.nekohasekai.libbox), the sing-box VPN engine library, which no registry serves here.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId;
    private String userName;
    private String processPath;

    public int getUserId() { return userId; }
    public void setUserId(int value) { userId = value; }
    public String getUserName() { return userName; }
    public void setUserName(String value) { userName = value; }
    public String getProcessPath() { return processPath; }
    public void setProcessPath(String value) { processPath = value; }
}
