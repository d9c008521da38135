/*
 * Localized display names for query combinators and comparison operators, plus compare helpers.
 * Each helper reduces a numeric pair to a signed comparison result and then tests its sign against
 * the chosen operator. All names are read from the resource manager when the class initializes.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

/**
 * 解析用静的クラス<br>
 */
public class AnalyzeConstants {

    private static PluginResourceManager rmgr = PluginResourceManager.getManager(AnalyzeConstants.class,
            T2Map.LOCALE);

    /** インスタンス作成防止 */
    private AnalyzeConstants() {
    }

    /**
     * toString returns the localized name, so that text appears wherever the constant is printed
     * or rendered through toString.
     */
    public enum Query {
        AND(rmgr.getString("query.and.name")),
        OR(rmgr.getString("query.or.name")),
        NOT(rmgr.getString("query.not.name"));

        private String name;

        Query(String name) {
            this.name = name;
        }
        @Override
        public String toString() {
            return this.name;
        }
    }

    public enum Operator {
        EQ(rmgr.getString("operator.eq.name")),
        LE(rmgr.getString("operator.le.name")),
        LT(rmgr.getString("operator.lt.name")),
        GE(rmgr.getString("operator.ge.name")),
        GT(rmgr.getString("operator.gt.name"));

        private String name;

        Operator(String name) {
            this.name = name;
        }
        @Override
        public String toString() {
            return this.name;
        }
    }

    public static boolean compare(Operator op, short val1, short val2) {
        // Short.compareTo returns val1 - val2 rather than -1/0/1. The private helper only tests
        // the sign, so the magnitude does not matter.
        return compare(op, Short.valueOf(val1).compareTo(val2));
    }
    public static boolean compare(Operator op, int val1, int val2) {
        return compare(op, Integer.valueOf(val1).compareTo(val2));
    }
    public static boolean compare(Operator op, long val1, long val2) {
        return compare(op, Long.valueOf(val1).compareTo(val2));
    }
    public static boolean compare(Operator op, float val1, float val2) {
        // Float.compare orders NaN above every value and -0.0 below 0.0. So EQ is true for NaN vs
        // NaN and false for -0.0 vs 0.0, unlike ==.
        return compare(op, Float.compare(val1, val2));
    }
    public static boolean compare(Operator op, double val1, double val2) {
        return compare(op, Double.compare(val1, val2));
    }
    /**
     * Example: LE with val1=3 and val2=5 gives a negative result, so b is true. A null op throws
     * NullPointerException at the enum switch.
     */
    private static boolean compare(Operator op, int result) {
        boolean b = false;

        switch (op) {
        case EQ:
            b = (result == 0);
            break;
        case LE:
            b = (result <= 0);
            break;
        case LT:
            b = (result < 0);
            break;
        case GE:
            b = (result >= 0);
            break;
        case GT:
            b = (result > 0);
            break;
        default:
        }
        return b;
    }
}
