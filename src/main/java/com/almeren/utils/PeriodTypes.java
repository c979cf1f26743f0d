/*
 * Parses a period choice from its exact constant name. Unknown text, including "NONE", gives NONE,
 * and a null argument throws because equals is called on it.
 */
package com.almeren.utils;

public enum  PeriodTypes {
    NONE, LAST_UPDATE, DAY, WEEK, MONTH;

    public static PeriodTypes get(String periodStr) {
        return (periodStr.equals(PeriodTypes.LAST_UPDATE.toString()) ? PeriodTypes.LAST_UPDATE :
                periodStr.equals(PeriodTypes.DAY.toString()) ? PeriodTypes.DAY :
                periodStr.equals(PeriodTypes.WEEK.toString()) ? PeriodTypes.WEEK :
                periodStr.equals(PeriodTypes.MONTH.toString()) ? PeriodTypes.MONTH : PeriodTypes.NONE);
    }
}
