/*
 * Combines rules with logical AND: matches only when every wrapped rule matches, stopping at the
 * first that fails, and an empty list always matches.
 */
package app.device.rules;

public class AllOfRule implements Rule {
    private Rule[] rules;

    public AllOfRule(Rule... rules) {
        this.rules = rules;
    }

    @Override
    public boolean matches(DeviceInfo device) {
        for (Rule rule :
                this.rules) {
            if (!rule.matches(device)) return false;
        }

        return true;
    }
}
