/*
 * Matches when Build.DEVICE equals the value exactly; unlike the other field rules in this
 * package, the comparison is case-sensitive.
 */
package app.device.rules;

public class DeviceRule implements Rule {
    private String value;

    public DeviceRule(String value) {
        this.value = value;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo) {
        return deviceInfo.getDevice().equals(this.value);
    }
}
