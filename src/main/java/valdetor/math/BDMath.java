package valdetor.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * BigDecimal arithmetic used by the exports.
 */
public class BDMath {

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a.add(b);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return a.multiply(b);
    }

    /** a / b rounded half up to nScale decimal places. */
    public static BigDecimal divide(BigDecimal a, BigDecimal b, int nScale) {
        return a.divide(b, nScale, RoundingMode.HALF_UP);
    }
}
