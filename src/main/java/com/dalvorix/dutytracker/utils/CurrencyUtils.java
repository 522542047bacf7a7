package com.dalvorix.dutytracker.utils;

import java.util.Locale;

/**
 * Money formatting and conversion over a fixed rate table (there is no rate service).
 */
public class CurrencyUtils {

    /** Value of one unit in INR; unknown codes count as 1. */
    private static double inrPerUnit(String code) {
        switch (code == null ? "" : code) {
            case "USD": return 83.0;
            case "EUR": return 90.0;
            case "GBP": return 105.0;
            case "JPY": return 0.55;
            case "AUD": return 55.0;
            case "CAD": return 61.0;
            case "SGD": return 62.0;
            default:    return 1.0;
        }
    }

    /** E.g. format(-1234.5, "INR") gives "-₹1,234.50". */
    public static String format(double amount, String code) {
        String symbol = code + " ";
        for (String[] c : Constants.CURRENCIES) if (c[0].equals(code)) symbol = c[1];
        return (amount < 0 ? "-" : "") + symbol + String.format(Locale.US, "%,.2f", Math.abs(amount));
    }

    public static double convert(double amount, String from, String to) {
        return amount * inrPerUnit(from) / inrPerUnit(to);
    }

    /** E.g. " (1 INR = 0.0120 USD)"; empty for the current currency itself. */
    public static String getRateLabel(String current, String code) {
        if (code.equals(current)) return "";
        double rate = convert(1, current, code);
        return String.format(Locale.US, rate >= 1 ? " (1 %s = %.2f %s)" : " (1 %s = %.4f %s)",
                current, rate, code);
    }
}
