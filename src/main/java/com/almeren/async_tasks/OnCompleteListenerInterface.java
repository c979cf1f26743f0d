/*
 * Declares one completion callback for each result shape a task can report, from no result up to
 * account lists with ids or maps, plus onCancel. Every implementer must provide all of them;
 * TOnCompleteListener does so with empty bodies.
 */
package com.almeren.async_tasks;

import com.almeren.models.TAccount;
import com.almeren.models.UpdatesInfo;

import java.util.ArrayList;
import java.util.Map;

import twitter4j.Status;

public interface OnCompleteListenerInterface {
    void onComplete();

    void onCancel();

    void onComplete(TAccount account, String error);

    void onComplete(TAccount account);

    void onComplete(ArrayList<TAccount> accounts, long recordId, String error);

    void onComplete(ArrayList<TAccount> accounts, long recordId, String error, Map<Long, Integer> map);

    void onComplete(ArrayList<TAccount> accounts, ArrayList<Long> ids, String error);

    void onComplete(ArrayList<Status> list, String error);

    void onComplete(UpdatesInfo info);

    void onComplete(int i);

    void onComplete(ArrayList<Status> list, String error, long statusId);
}
