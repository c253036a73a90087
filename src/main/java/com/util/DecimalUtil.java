package com.util;

import android.text.TextUtils;

import java.math.BigDecimal;

public class DecimalUtil {
    /**
     * The number the text holds, or zero when it is empty or not a number.
     */
    public static BigDecimal noNullNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(number.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * number with times zeros appended (number times ten to the power times), so that version
     * numbers of different digit counts compare: 153 with 1 gives 1530.
     */
    public static int getSquareOfNumber(int number, int times) {
        for (int i = 0; i < times; i++) {
            number *= 10;
        }
        return number;
    }
}
