/*
 * Matches when the device's os.arch property contains either of two substrings, ignoring case: for
 * example, with substrings "arm" and "x86", an arch of "ARMv8" matches through the first one.
 */
package app.device.rules;

public class ContainsEitherRule implements Rule {
    private String first;
    private String second;

    public ContainsEitherRule(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo) {
        return deviceInfo.getArch().toLowerCase().contains(this.first.toLowerCase())
                || deviceInfo.getArch().toLowerCase().contains(this.second.toLowerCase());
    }
}
