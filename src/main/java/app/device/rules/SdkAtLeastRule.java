/*
 * Compares the running Build SDK level with the threshold; the DeviceInfo argument is never read.
 */
package app.device.rules;

public class SdkAtLeastRule implements Rule {
    private int sdk;

    public SdkAtLeastRule(int sdk) {
        this.sdk = sdk;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo) {
        return DeviceInfo.getSdkInt() >= this.sdk;
    }
}
