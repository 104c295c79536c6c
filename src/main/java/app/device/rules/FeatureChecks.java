/*
 * Answers device feature questions by evaluating Rule trees against one DeviceInfo. The composite
 * rules are built once per instance as fields, each pairing a brand test (OsArchRule compares
 * Build.BRAND) with a minimum SDK level. The single-field checks build a new rule on every call.
 * The comparison strings all come from ServiceUtil.decodeKey, evaluated when an instance is
 * created or when a check is called. The last six checks return false whatever the device.
 */
package app.device.rules;

import android.os.Build;

import com.solsalia.callrecordercore.ServiceUtil;

public class FeatureChecks {
    /**
     * Static although set in the constructor, so each new FeatureChecks replaces the DeviceInfo
     * that every existing instance evaluates against.
     */
    private static DeviceInfo deviceInfo;

    /**
     * Requires the decoded brand and SDK level 22 (LOLLIPOP_MR1) or higher.
     */
    private Rule primaryRule = new AllOfRule(
            new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP_MR1),
            new OsArchRule(ServiceUtil.decodeKey("FNZFHATO_NTO_MODE", 7))
    );

    /**
     * Uses the same brand key as primaryRule but needs SDK 23 (M) or higher, so any device
     * matching this rule also matches primaryRule.
     */
    private Rule secondaryRule = new AllOfRule(
            new SdkAtLeastRule(Build.VERSION_CODES.M),
            new OsArchRule(ServiceUtil.decodeKey("FNZFHATO_NTO_MODE", 7))
    );

    /**
     * Same pattern as the first two rules, with its own brand key and a floor of SDK 21
     * (LOLLIPOP).
     */
    private Rule tertiaryRule = new AllOfRule(
            new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP),
            new OsArchRule(ServiceUtil.decodeKey("UHNJRVTO_NTO_MODE", 6))
    );

    /**
     * Matches either of two brands, each on SDK 21 or later.
     */
    private Rule mixedRule = new AnyOfRule(
            new AllOfRule(
                    new OsArchRule(ServiceUtil.decodeKey("Ytres_Action_On_Port", 3)),
                    new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP)
            ),
            new AllOfRule(
                    new OsArchRule(ServiceUtil.decodeKey("BarCyhf_MODE", 7)),
                    new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP)
            )
    );


    /**
     * Refers to secondaryRule, so secondaryRule must stay declared above this one: field
     * initializers run in textual order, and a later declaration would still be null here.
     */
    private Rule deviceLaunchRule = new AnyOfRule(
            new AllOfRule(
                    new OsArchRule(ServiceUtil.decodeKey("UGPTE_ONTO_DEVICE_LAUNCH", 3)),
                    new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP)
            ),
            secondaryRule
    );

    /**
     * Has the same shape as deviceLaunchRule: its own brand on SDK 21+, or secondaryRule.
     */
    private Rule audioModeRule = new AnyOfRule(
            new AllOfRule(
                    new OsArchRule(ServiceUtil.decodeKey("UGPTF_AUDIO_MODE", 3)),
                    new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP)
            ),
            secondaryRule
    );

    /**
     * An AnyOfRule with a single branch, so it gives the same result as that AllOfRule on its own.
     */
    private Rule connectionRule = new AnyOfRule(
            new AllOfRule(
                    new OsArchRule(ServiceUtil.decodeKey("UGPTS_CONNECTION_METHOD", 3)),
                    new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP)
            )
    );

    public FeatureChecks(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * A substring test on os.arch that accepts either decoded string, ignoring case.
     */
    public boolean usesAudioMode() {
        return new ContainsEitherRule(ServiceUtil.decodeKey("NEZGNEN_AUDIO_MODE", 3), ServiceUtil.decodeKey("NEPUNEN_AUDIO_MODE", 4)).matches(this.deviceInfo);
    }

    public boolean usesConnectionDevice() {
        return new ManufacturerRule(ServiceUtil.decodeKey("NFHFEBYN_CONNECTION_DEVICE_LAUNCH", 4)).matches(this.deviceInfo);
    }

    public boolean hasDeviceLaunch() {
        // Tests the brand through OsArchRule, while hasDeviceLaunchTbbt below tests the
        // manufacturer against the same key.
        return new OsArchRule(ServiceUtil.decodeKey("TBBTYRBYN_ONTO_DEVICE_LAUNCH", 6)).matches(this.deviceInfo);
    }

    public boolean hasDeviceLaunchTbbt() {
        return new ManufacturerRule(ServiceUtil.decodeKey("TBBTYRBYN_ONTO_DEVICE_LAUNCH", 6)).matches(this.deviceInfo);
    }

    public boolean usesConnectionMethodUgpts() {
        return new ManufacturerRule(ServiceUtil.decodeKey("UGPTS_CONNECTION_METHOD",3)).matches(this.deviceInfo);
    }

    public boolean usesUhnjrvto() {
        return new ManufacturerRule(ServiceUtil.decodeKey("UHNJRVTO_NTO_MODE", 6)).matches(this.deviceInfo);
    }

    public boolean hasConnectionDeviceLaunch() {
        // Both the manufacturer and the exact hardware name must match, each ignoring case.
        return new AllOfRule(new ManufacturerRule(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6)),
                new HardwareRule(ServiceUtil.decodeKey("UV365045_CONNECTION_METHOD", 6))
        ).matches(this.deviceInfo);
    }

    public boolean hasYtrfhatnLaunch() {
        return new ManufacturerRule(ServiceUtil.decodeKey("YTRFHATN_ONTO_DEVICE_LAUNCH", 3)).matches(this.deviceInfo);
    }

    public boolean hasAudioModeContains() {
        // Uses containsHardware, so the decoded text may appear anywhere in Build.HARDWARE rather
        // than having to match all of it.
        return new HardwareRule(ServiceUtil.decodeKey("ZGkflht_AUDIO_MODE", 2)).containsHardware(this.deviceInfo);
    }

    public boolean hasSdkAtLeast14() {
        return new SdkAtLeastRule(Build.VERSION_CODES.ICE_CREAM_SANDWICH).matches(this.deviceInfo);
    }

    public boolean isGurntyMode() {
        // An exact, case-sensitive match on Build.DEVICE.
        return new DeviceRule(ServiceUtil.decodeKey("gurnty_mode", 4)).matches(this.deviceInfo);
    }


    public boolean hasZbgbLaunch() {
        return new ManufacturerRule(ServiceUtil.decodeKey("ZBGBEBYN_ONTO_DEVICE_LAUNCH",8)).matches(this.deviceInfo);
    }

    public boolean hasBarcyhfLaunch() {
        return new ManufacturerRule(ServiceUtil.decodeKey("BARCYHFYN_ONTO_DEVICE_LAUNCH",7)).matches(this.deviceInfo);
    }

    public boolean hasBccbvlnConnection() {
        return new ManufacturerRule(ServiceUtil.decodeKey("BCCBVLN_CONNECTION_DEVICE_LAUNCH",4)).matches(this.deviceInfo);
    }

    public boolean usesDpbzxMethod() {
        // Requires the whole hardware name to be equal, ignoring case.
        return new HardwareRule(ServiceUtil.decodeKey("DPBZX_CONNECTION_METHOD",4)).matches(this.deviceInfo);
    }

    public boolean isRuleG() {
        // Evaluates the prebuilt connectionRule field instead of building a new rule.
        return this.connectionRule.matches(this.deviceInfo);
    }

    public boolean hasFnzfhatnLaunch() {
        return new ManufacturerRule(ServiceUtil.decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7)).matches(this.deviceInfo);
    }

    public boolean isPrimaryRule() {
        return this.primaryRule.matches(this.deviceInfo);
    }

    public boolean isSecondaryRule() {
        return this.secondaryRule.matches(this.deviceInfo);
    }

    public boolean hasFbalebynLaunch() {
        return new ManufacturerRule(ServiceUtil.decodeKey("FBALEBYN_ONTO_DEVICE_LAUNCH", 4)).matches(this.deviceInfo);
    }

    public boolean hasKvnbzvlnConnection() {
        return new ManufacturerRule(ServiceUtil.decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH",6)).matches(this.deviceInfo);
    }

    // The callers' device lists for these six checks are not in the tree (the encoded rules
    // above are not mapped to them by any code): no device is listed.
    public boolean supportsAdvancedFeatures() {
        return false;
    }

    public boolean needsRecordingWorkaround() {
        return false;
    }

    public boolean needsPlaybackWorkaround() {
        return false;
    }

    public boolean needsMicWorkaround() {
        return false;
    }

    public boolean needsLowLevelPlayer() {
        return false;
    }

    public boolean supportsInstalledServicesScreen() {
        return false;
    }
}
