/*
 * Gives subclasses a toString that renders them through ToStringBuilder.Impl: the class name from
 * className, then the fields written by appendFields, inside parentheses.
 */
package util;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public abstract class ToStringSupport {

    //====================================================================
/* PUBLIC ----------------------------
//====================================================================
	 */
    public final void appendTo(StringBuilder sb ) {
        ToStringBuilder b = new ToStringBuilder.Impl(sb);
        b.addValue(this);
    }

    @NonNull
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

//====================================================================
/* PROTECTED ----------------------------
//====================================================================
*/
    protected String className() { return null; }
    /**
     * Subclasses write their fields through the given builder; when className stays null the
     * output begins with a bare parenthesis, such as (x=1).
     */
    protected abstract void appendFields(ToStringBuilder sb );
}
