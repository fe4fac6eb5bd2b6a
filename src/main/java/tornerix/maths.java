package tornerix;

/**
 * The functions of the attribute expressions. FuncEvaluator pushes each result back as text, and
 * predicates answer 1 or 0.
 */
class maths {

    /** Text that stands for a missing value: an empty column, or an unknown # or @ name. */
    private static final String NULL = "null", QUOTED_NULL = "'null'";

    static Object ifelse(double condition, Object a, Object b) {
        return condition > 0 ? a : b;
    }

    /** The k-th decimal digit of n, counted from the right from 1. */
    static int digit(int n, int k) {
        for (int i = 1; i < k; i++) {
            n /= 10;
        }
        return Math.abs(n % 10);
    }

    static int eq(double a, double b) {
        return a == b ? 1 : 0;
    }

    static int ne(double a, double b) {
        return a != b ? 1 : 0;
    }

    static int ge(double a, double b) {
        return a >= b ? 1 : 0;
    }

    static int gt(double a, double b) {
        return a > b ? 1 : 0;
    }

    static int le(double a, double b) {
        return a <= b ? 1 : 0;
    }

    static int lt(double a, double b) {
        return a < b ? 1 : 0;
    }

    static int eqs(String a, String b) {
        return a.equals(b) ? 1 : 0;
    }

    static double min(double a, double b) {
        return Math.min(a, b);
    }

    static double max(double a, double b) {
        return Math.max(a, b);
    }

    /** How many decimal digits n has. */
    static int len(int n) {
        return Integer.toString(Math.abs(n)).length();
    }

    static int not(double x) {
        return x == 0 ? 1 : 0;
    }

    static double sin(double x) {
        return Math.sin(x);
    }

    static double cos(double x) {
        return Math.cos(x);
    }

    static double tan(double x) {
        return Math.tan(x);
    }

    static double asin(double x) {
        return Math.asin(x);
    }

    static double acos(double x) {
        return Math.acos(x);
    }

    static double atan(double x) {
        return Math.atan(x);
    }

    static double sinh(double x) {
        return Math.sinh(x);
    }

    static double cosh(double x) {
        return Math.cosh(x);
    }

    static double tanh(double x) {
        return Math.tanh(x);
    }

    static double sqrt(double x) {
        return Math.sqrt(x);
    }

    static double abs(double x) {
        return Math.abs(x);
    }

    static int isnull(String s) {
        return NULL.equals(s) || QUOTED_NULL.equals(s) ? 1 : 0;
    }
}
