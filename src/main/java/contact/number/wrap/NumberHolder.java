/*
 * Keeps a single NumberRecord, given at construction, in a final field.
 */
package contact.number.wrap;

import records.NumberRecord;

public class NumberHolder {
    private final NumberRecord source;

    public NumberHolder(NumberRecord source) {
        this.source = source;
    }
}
