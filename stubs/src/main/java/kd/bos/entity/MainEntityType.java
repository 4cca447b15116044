// Stand-in for the platform's MainEntityType: an entity's table (its number here) and its database route.
package kd.bos.entity;

public class MainEntityType {
    private final String number;

    public MainEntityType(String number) {
        this.number = number;
    }

    public String getAlias() {
        return number;
    }

    public String getDBRouteKey() {
        return "sys";
    }
}
