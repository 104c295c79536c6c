/*
 * Compares Build.HARDWARE with the value, ignoring case: matches requires the whole string to be
 * equal, while containsHardware, which is not part of Rule, accepts the value anywhere inside it.
 */
package app.device.rules;

public class HardwareRule implements Rule {
    private String value;

    public HardwareRule(String value) {
        this.value = value;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo) {
        return deviceInfo.getHardware().toLowerCase().equals(this.value.toLowerCase());
    }

    public boolean containsHardware(DeviceInfo deviceInfo) {
        return deviceInfo.getHardware().toLowerCase().contains(this.value.toLowerCase());
    }
}
