/*
 * Called with the item picked in ShareConvertDialog: share as is, or convert.
 */
package dialogs;

/**
 * The choice made in ShareConvertDialog.
 */
public interface ShareConvertListener {
    void onShareOriginal();

    void onConvert();
}
