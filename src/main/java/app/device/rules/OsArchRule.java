/*
 * Compares Build.BRAND, not the os.arch property, with the value after both are lowercased.
 */
package app.device.rules;

public class OsArchRule implements Rule {
    private String value;

    public OsArchRule(String value) {
        this.value = value;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo) {
        return deviceInfo.getBrand().toLowerCase().equals(this.value.toLowerCase());
    }
}
