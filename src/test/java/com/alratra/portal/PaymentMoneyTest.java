/*
 * Checks PaymentMoney's parsing of text amounts into whole centavos and its two formatters.
 * Payment amounts must be above zero, while balances may be zero. Every refusal is an
 * IllegalArgumentException with a non-empty message.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PaymentMoneyTest {
    @Test
    public void paymentAmountsAreWholeCentavosAboveZero() {
        // "1500" gives 150000. " 1500.5 " is trimmed and gives 150050. "1500.500" passes because
        // the extra digit is zero, while "1.005" fails since it is not whole centavos.
        assertEquals(150000, PaymentMoney.positiveCents("1500"));
        assertEquals(150050, PaymentMoney.positiveCents(" 1500.5 "));
        assertEquals(150050, PaymentMoney.positiveCents("1500.500"));
        // Also refused: blanks, grouping commas, exponents, zero, negatives and a value too large
        // for the result.
        for (String refused : new String[]{null, "", "  ", "abc", "1,500", "1e3", "0", "0.00", "-5", "1.005",
                "99999999999999999999"}) {
            try {
                PaymentMoney.positiveCents(refused);
                fail("Accepted " + refused);
            } catch (IllegalArgumentException expected) {
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }

    @Test
    public void balancesMayBeZeroButNotNegative() {
        assertEquals(0, PaymentMoney.balanceCents("0.00"));
        try {
            // One centavo below zero is refused, and the message must mention "negative".
            PaymentMoney.balanceCents("-0.01");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("negative"));
        }
    }

    @Test
    public void formatsForFieldsAndForPeople() {
        // decimal always has two places, so 5 gives "0.05"; display adds the peso sign and
        // thousands grouping.
        assertEquals("1500.50", PaymentMoney.decimal(150050));
        assertEquals("0.05", PaymentMoney.decimal(5));
        assertEquals("₱1,500.50", PaymentMoney.display(150050));
    }
}
