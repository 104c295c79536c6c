/*
 * Builds a text form such as Name(key=value, key=value) into a shared StringBuilder. addValue
 * opens a group with start, lets the object append its fields through addKey and the other add
 * methods, then closes the group with end. Impl's numVals flag decides whether a ", " separator
 * goes before the next item.
 */
package util;

public abstract class ToStringBuilder {
    public abstract ToStringBuilder end();
    public abstract ToStringBuilder addRaw(String value);
    public abstract ToStringBuilder start(String name);


    //------------------------------------------------------------------------
    /* PUBLIC ----------------------------
    //------------------------------------------------------------------------
*/
    public abstract ToStringBuilder addKey(String name);

    public ToStringBuilder addValue(ToStringSupport value) {
        if( value == null ) {
            return addRaw("null");
        }
        start(value.className());
        value.appendFields(this);
        return end();
    }

    public ToStringBuilder addString(String s) {
        if( s == null ) return addRaw("null");
        return addRaw(com.dropbox.core.util.StringUtil.jq(s));
    }

    public static final class Impl extends ToStringBuilder {
        public Impl( StringBuilder sb ) {
            super();
            this.builder = sb;
        }

        @Override
        public ToStringBuilder addKey(String name) {
            addSep();
            builder.append(name).append('=');
            // Clearing the flag keeps addSep from putting ", " between a key and its value:
            // start("P"), addKey("x"), addRaw("1"), addKey("y"), addRaw("2"), end() gives P(x=1,
            // y=2).
            numVals = false;
            return this;
        }

        @Override
        public ToStringBuilder addRaw(String value) {
            addSep();
            builder.append(value);
            return this;
        }

        @Override
        public ToStringBuilder start( String name ) {
            if( name != null ) builder.append(name);
            builder.append("(");
            numVals = false;
            return this;
        }

        @Override
        public ToStringBuilder end() {
            builder.append(")");
            // Setting the flag after the closing parenthesis makes the next item in the enclosing
            // group start with a separator.
            numVals = true;
            return this;
        }

        /* PRIVATE ----------------------------
        */

        private void addSep() {
            if( numVals ) {
                builder.append( ", ");
            }
            else {
                numVals = true;
            }
        }

        private StringBuilder builder;
        private boolean numVals = false;
    }
}
