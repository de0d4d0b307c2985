/*
 * Formats amounts for display and reads typed amounts back, using one DecimalFormat created per
 * instance.
 */
package gf.zalvodor.starhome.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/**
 * Numbers are written with "," grouping and "." decimals and at most two decimals, e.g.
 * 1234567.5 gives "1,234,567.5"; parseNumber reads that form back, plain digits included.
 */
public class CurrencyFormatter {

    private DecimalFormat numberFormat;

    public CurrencyFormatter() {
        // Locale.US keeps "," and "." on any device locale. Rounding is half-even, so 0.125 gives
        // "0.12".
        numberFormat = new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.US));
    }

    // e.g. "Rp" and 7500 give "Rp 7,500"
    public String format(String currencySymbol, double value) {
        // The output of this method starts with the symbol, so parseNumber reads it as 0.
        return currencySymbol + " " + format(value);
    }

    public String format(double value) {
        return numberFormat.format(value);
    }

    /**
     * Text that does not start with a number reads as 0.
     */
    public double parseNumber(String text) {
        try {
            // parse reads the longest numeric prefix: "12abc" gives 12 and "1,234.5" gives 1234.5.
            // A null text throws from trim before the try can catch it.
            return numberFormat.parse(text.trim()).doubleValue();
        } catch (ParseException e) {
            return 0;
        }
    }
}
