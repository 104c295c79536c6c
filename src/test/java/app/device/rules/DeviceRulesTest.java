/*
 * Tests the rule classes against a DeviceInfo built from the Robolectric application and its Build
 * fields, some of them changed through ShadowBuild. SdkAtLeastRule compares with the running SDK
 * level, and ManufacturerRule compares a whole manufacturer name in any case. AllOfRule and
 * AnyOfRule combine rules as a conjunction and a disjunction.
 */
package app.device.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.solsalia.callrecorder.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The device rules against the Build values of Robolectric's phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    private DeviceInfo device;

    @Before
    public void setUp() {
        // Built before the ShadowBuild changes in the tests below, which the assertions still
        // expect the rules to see.
        device = new DeviceInfo(AppRun.app());
    }

    @Test
    public void sdkAtLeastRuleIncludesTheRunningLevel() {
        assertTrue(new SdkAtLeastRule(Build.VERSION.SDK_INT).matches(device));
        assertTrue(new SdkAtLeastRule(Build.VERSION_CODES.M).matches(device));
        // The bound is inclusive: the running level matches, one above it does not.
        assertFalse(new SdkAtLeastRule(Build.VERSION.SDK_INT + 1).matches(device));
    }

    @Test
    public void manufacturerRuleMatchesTheWholeNameInAnyCase() {
        assertTrue(new ManufacturerRule(Build.MANUFACTURER).matches(device));
        ShadowBuild.setManufacturer("Samsung");
        assertTrue(new ManufacturerRule("SAMSUNG").matches(device));
        // A prefix fails, as does a longer name that starts with the right one: only an equal
        // name, ignoring case, matches.
        assertFalse(new ManufacturerRule("Sams").matches(device));
        assertFalse(new ManufacturerRule("Samsung Electronics").matches(device));
    }

    @Test
    public void allOfRuleNeedsEveryRuleAndAnyOfRuleOne() {
        ShadowBuild.setManufacturer("Xiaomi");
        Rule maker = new ManufacturerRule("xiaomi");
        Rule otherMaker = new ManufacturerRule("huawei");
        Rule sdk = new SdkAtLeastRule(Build.VERSION_CODES.LOLLIPOP);
        Rule futureSdk = new SdkAtLeastRule(Build.VERSION.SDK_INT + 1);

        assertTrue(new AllOfRule(maker, sdk).matches(device));
        assertFalse(new AllOfRule(maker, futureSdk).matches(device));
        assertFalse(new AllOfRule(otherMaker, sdk).matches(device));
        // An empty AllOfRule matches and an empty AnyOfRule does not, as for an empty conjunction
        // and disjunction.
        assertTrue(new AllOfRule().matches(device));

        assertTrue(new AnyOfRule(otherMaker, maker).matches(device));
        assertFalse(new AnyOfRule(otherMaker, futureSdk).matches(device));
        assertFalse(new AnyOfRule().matches(device));
        // as FeatureChecks nests them: either maker, each from a minimum SDK
        assertTrue(new AnyOfRule(new AllOfRule(otherMaker, sdk), new AllOfRule(maker, sdk)).matches(device));
        assertFalse(new AnyOfRule(new AllOfRule(otherMaker, sdk), new AllOfRule(maker, futureSdk)).matches(device));
    }
}
