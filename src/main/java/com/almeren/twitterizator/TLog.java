package com.almeren.twitterizator;

/**
 * Entries of the local logs table, written through DBManager.createLog with a TPeriod.log time
 * stamp.
 */
public class TLog {
    public enum Types {ERROR}

    public static void createLog(Types type, String value) {
        Twitterizator.db.createLog(type, value);
    }
}
