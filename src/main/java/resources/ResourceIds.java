/*
 * Holds one fixed integer identifier, playerLayoutId, as a constant.
 */
package resources;

public abstract class ResourceIds {
    public static final int playerLayoutId = 2131820657;
}
