/*
 * Holds one recorded change between a profile and an account: a type such as NEW_FOLLOWER plus a
 * flag, stored through Twitterizator.db. An instance is built either from a database cursor row or
 * from explicit values. save writes it and keeps the returned record id. getList reads matching
 * rows and wraps each one, and changeFlag rewrites the flag on every row found. The static string
 * helpers turn the stored text columns back into enum values.
 */
package com.almeren.types;

import android.database.Cursor;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;

import java.util.ArrayList;

public class TOperation {
    public enum OperationFlags {EMPTY, FRIEND_REQUEST_OPEN, FRIEND_REQUEST_CLOSE};
    public enum OperationTypes {NEW_FOLLOWER, NEW_FRIEND, LOST_FOLLOWER, LOST_FRIEND};

    public long updateId = 0;

    public TProfile profile;
    public TAccount account;
    public OperationTypes type;
    public OperationFlags flag;
    public long recordId;

    public TOperation() {}
    /**
     * A null cursor leaves every field at its default. Otherwise the cursor must already sit on a
     * row that has the columns profile_id, user_id, type, flag and _id. updateId is not read here,
     * so it stays 0.
     */
    public TOperation(Cursor cursor) {
        if (cursor != null) {
            profile = new TProfile(cursor.getInt(cursor.getColumnIndex("profile_id")));
            account = TAccount.getAccountById(profile, cursor.getInt(cursor.getColumnIndex("user_id")));
            type = TOperation.getType(cursor.getString(cursor.getColumnIndex("type")));
            flag = getFlag(cursor.getString(cursor.getColumnIndex("flag")));
            recordId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
    }


    /**
     * Text that matches neither request flag gives EMPTY. A null argument throws
     * NullPointerException, because equals is called on it.
     */
    public static OperationFlags getFlag(String flag) {
        return (flag.equals(OperationFlags.FRIEND_REQUEST_OPEN.toString()) ? OperationFlags.FRIEND_REQUEST_OPEN :
                flag.equals(OperationFlags.FRIEND_REQUEST_CLOSE.toString()) ? OperationFlags.FRIEND_REQUEST_CLOSE :
                                                                                   OperationFlags.EMPTY);
    }
    /**
     * Unlike getFlag, unknown text gives null rather than a default, and a null argument throws
     * NullPointerException.
     */
    public static OperationTypes getType(String type) {
        return (type.equals(OperationTypes.NEW_FOLLOWER.toString()) ? OperationTypes.NEW_FOLLOWER :
                type.equals(OperationTypes.NEW_FRIEND.toString()) ? OperationTypes.NEW_FRIEND :
                type.equals(OperationTypes.LOST_FOLLOWER.toString()) ? OperationTypes.LOST_FOLLOWER :
                type.equals(OperationTypes.LOST_FRIEND.toString()) ? OperationTypes.LOST_FRIEND: null);

    }
    /**
     * Only the four NEW_ and LOST_ filters have an operation type. Any other filter, such as ALL
     * or FRIENDS, gives null.
     */
    public static OperationTypes get(Filters filter) {
        return (filter == Filters.NEW_FOLLOWERS ? OperationTypes.NEW_FOLLOWER :
                filter == Filters.NEW_FRIENDS ? OperationTypes.NEW_FRIEND :
                filter == Filters.LOST_FOLLOWERS ? OperationTypes.LOST_FOLLOWER :
                filter == Filters.LOST_FRIENDS ? OperationTypes.LOST_FRIEND: null);

    }

    public TOperation(TProfile profile, TAccount account, long updateId, OperationTypes type, OperationFlags flag) {
        this.profile = profile;
        this.account = account;
        this.updateId = updateId;
        this.type = type;
        this.flag = flag;
    }

    /**
     * recordId is replaced by whatever saveOperation returns.
     */
    public void save() {
        recordId = Twitterizator.db.saveOperation(this);
    }

    /**
     * The _id of each row is looked up as an account of this operation's profile. The cursor is
     * closed after reading, and a null or empty cursor gives an empty list.
     */
    public ArrayList<TAccount> getAccountByOperation() {
        ArrayList<TAccount> accounts = new ArrayList<TAccount>();
        Cursor cursor = Twitterizator.db.getAccountsByOperation(this);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    accounts.add(TAccount.getAccountById(profile, cursor.getLong(cursor.getColumnIndex("_id"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return accounts;
    }

    public boolean existOperations() {
        return Twitterizator.db.existOperations(this);
    }

    /**
     * Each cursor row becomes a TOperation through the cursor constructor. A null or empty result
     * gives an empty list, and the cursor is closed once read.
     */
    public static ArrayList<TOperation> getList(TProfile profile, TAccount account, OperationTypes type, OperationFlags flag) {
        ArrayList<TOperation> result = new ArrayList<TOperation>();
        Cursor cursor = Twitterizator.db.getOperations(profile, account, type, flag);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    TOperation oper = new TOperation(cursor);
                    result.add(oper);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Selects rows with oldFlag, then saves each one with newFlag, so the work is one save per
     * matching row.
     */
    public static void changeFlag(TProfile profile, TAccount account, OperationTypes type, OperationFlags oldFlag, OperationFlags newFlag) {
        ArrayList<TOperation> operations = getList(profile, account, type, oldFlag);
        for (TOperation oper : operations) {
            oper.flag = newFlag;
            oper.save();
        }
    }

}
