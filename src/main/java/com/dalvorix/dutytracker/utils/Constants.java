package com.dalvorix.dutytracker.utils;

/**
 * App-wide constants.
 */
public class Constants {

    /** Rows of {code, symbol, name}; INR is the default. */
    public static final String[][] CURRENCIES = {
            {"INR", "₹", "Indian Rupee"},
            {"USD", "$", "US Dollar"},
            {"EUR", "€", "Euro"},
            {"GBP", "£", "British Pound"},
            {"JPY", "¥", "Japanese Yen"},
            {"AUD", "A$", "Australian Dollar"},
            {"CAD", "C$", "Canadian Dollar"},
            {"SGD", "S$", "Singapore Dollar"},
    };
}
