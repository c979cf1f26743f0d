package com.almeren.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.almeren.models.TAccount;
import com.almeren.models.UpdatesInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import twitter4j.ResponseList;
import twitter4j.Status;

/**
 * Container for keeping result of task execution.
 */
public class TaskResult {
    /**
     * Each task fills only the fields it uses. list and stat start empty; ids, accounts and
     * updatesInfo start null and must be created by the task that fills them.
     */
    public ArrayList<Long> ids;
    public Map<Long, Integer> stat = new HashMap<>();
    /**
     * List of account - can be used when list of accounts needed
     */
    public ArrayList<TAccount> accounts;
    /**
     * List of records
     */
    public ArrayList<twitter4j.Status> list = new ArrayList<>();
    /**
     * error description
     */
    public String error;
    /**
     * Bitmap, can be used to show some images;
     */
    public Bitmap bitmap;
    public BitmapDrawable drawable;
    /**
     * Special object for working with lists of returned records
     */
    public ResponseList<twitter4j.Status> responseList;
    public int resultCode;
    public boolean firstLaunch;
    /**
     * 0 means no upper bound for the next search page.
     */
    public long maxId;
    public long recordId;
    /**
     * Number of statuses newly stored by this run.
     */
    public int results = 0;
    public UpdatesInfo updatesInfo;
    public TAccount account;
}
