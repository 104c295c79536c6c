/*
 * Immutable value object for one alert-list entry, as AlertsTable.lookup builds it from a row. All
 * three fields are final and set once in the constructor.
 */
package alerts;

/**
 * A number on the alert lists: type 0 is a reminder, 1 is spam. The name is the text the alert
 * shows for the caller.
 */
public class CallerInfo {
    private final String phoneNumber;
    private final int type;
    private final String name;

    public CallerInfo(String phoneNumber, int type, String name) {
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
