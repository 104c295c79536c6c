/*
 * Combines rules with logical OR: the wrapped rules are tried in order and the first match ends
 * the search, while an empty list never matches.
 */
package app.device.rules;

public class AnyOfRule implements Rule {
    private Rule[] rules;

    public AnyOfRule(Rule... rules) {
        this.rules = rules;
    }

    @Override
    public boolean matches(DeviceInfo device) {
        for (Rule rule :
                this.rules) {
            if (rule.matches(device)) return true;
        }

        return false;
    }
}
