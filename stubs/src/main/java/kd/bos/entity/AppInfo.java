// Stand-in for the platform's AppInfo: an app's number and database route.
package kd.bos.entity;

public class AppInfo {
    private final String number;
    private final String dbRoute;

    public AppInfo(String number, String dbRoute) {
        this.number = number;
        this.dbRoute = dbRoute;
    }

    public String getNumber() {
        return number;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
