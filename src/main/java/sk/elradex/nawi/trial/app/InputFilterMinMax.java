/*
 * Limits an editable field to text that parses as a number between two bounds, inclusive. The
 * bounds may be given in either order. Each edit is checked against the text it would produce: it
 * is kept unchanged by returning null, or replaced with nothing by returning an empty string.
 */
package sk.elradex.nawi.trial.app;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Both strings must be integers; otherwise parseInt throws NumberFormatException from the
     * constructor.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Text as it would be after replacing the edited part of the destination with the new input
            String newVal = dest.toString().substring(0, dstart) + source.toString().substring(start, end)
                    + dest.toString().substring(dend);
            Double input;
            if (newVal.length() == 1 && newVal.charAt(0) == '-') {
                // Minus that can be reached by typing only '-'
                input = -1d;
            } else {
                input = Double.parseDouble(newVal);
            }
            // Returning null accepts the typed text as it is.
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        // An empty string drops the inserted text. Unparsable results also land here. For example,
        // with bounds 1 and 100, typing 5 after 10 gives 105 and is rejected. A pure deletion
        // still goes through because its replacement is empty anyway.
        return "";
    }

    private boolean isInRange(int a, int b, Double c) {
        // Works with the bounds in either order. For example, (100, 1) accepts the same values as
        // (1, 100).
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
