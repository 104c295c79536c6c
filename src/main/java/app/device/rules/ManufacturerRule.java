/*
 * Matches when Build.MANUFACTURER equals the value after both are lowercased, so "abc" and "ABC"
 * match.
 */
package app.device.rules;

public class ManufacturerRule implements Rule {
    private String value;

    public ManufacturerRule(String value) {
        this.value = value;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo) {
        return deviceInfo.getManufacturer().toLowerCase().equals(this.value.toLowerCase());
    }
}
