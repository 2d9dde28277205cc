/*
 * Turns typed or server peso amounts into whole centavos and centavos back into text. Every
 * rejection is an IllegalArgumentException whose message can be shown to the user.
 */
package com.alratra.portal;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/** Peso amounts as whole centavos, parsed from what the student types or the server sends. */
final class PaymentMoney {
    private PaymentMoney() {}

    /** An amount to pay: more than zero, at most two decimal places. */
    static long positiveCents(String value) {
        long cents = balanceCents(value);
        // balanceCents already rejects negatives, so only zero is left to refuse here, "0.00"
        // included.
        if (cents == 0) throw new IllegalArgumentException("Enter an amount greater than zero.");
        return cents;
    }

    /** A balance or fee: zero or more, at most two decimal places. */
    static long balanceCents(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Enter an amount.");
        // Accepts digits with an optional fraction or a leading dot, such as "12", "12." or ".5";
        // "1,500", "1e3" and "+5" fail. A leading "-" passes only so the negative message below
        // can explain it.
        if (!text.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)")) {
            throw new IllegalArgumentException("Enter the amount in numbers only, like 1500.00.");
        }
        BigDecimal amount = new BigDecimal(text);
        if (amount.signum() < 0) throw new IllegalArgumentException("The amount cannot be negative.");
        // Trailing zeros do not count, so "1.500" passes as 150 centavos while "1.505" fails.
        if (amount.stripTrailingZeros().scale() > 2) {
            throw new IllegalArgumentException("Use at most two decimal places for centavos.");
        }
        try {
            // For example, "1500.5" becomes 150050; amounts beyond the long range throw.
            return amount.movePointRight(2).longValueExact();
        } catch (ArithmeticException tooLarge) {
            throw new IllegalArgumentException("The amount is too large.");
        }
    }

    /** Plain decimal for form fields and requests, e.g. 150050 gives "1500.50". */
    static String decimal(long cents) { return BigDecimal.valueOf(cents, 2).toPlainString(); }

    /** The en-PH currency format, as Ui.money shows amounts. */
    static String display(long cents) {
        // valueOf(cents, 2) puts the decimal point back, so 150050 is formatted as 1500.50.
        return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-PH")).format(BigDecimal.valueOf(cents, 2));
    }
}
