/*
 * Extracts a number written inside parentheses just before the last '_' of a file name, with no
 * contact lookup.
 */
package app.veldelin;

import android.content.Context;

public class ParenthesisParser extends BaseNumberParser {

    public ParenthesisParser(Context context) {
        super(context);
    }
    @Override
    public String parseNumber(String fileName) {
        int underscoreIndex = fileName.lastIndexOf("_");
        if (underscoreIndex <= 0) return null;
        // Also drops the character just before '_'. Example: "Rec(+1555)_1.m4a" gives "Rec(+1555",
        // then "+1555". A '(' at index 0, or no '(' at all, gives null.
        String extracted = fileName.substring(0, underscoreIndex - 1);
        int openIndex = extracted.lastIndexOf("(");
        if (openIndex <= 0) return null;
        extracted = extracted.substring(openIndex + 1);
        extracted = sanitizeNumber(extracted);
        return extracted;
    }

}
