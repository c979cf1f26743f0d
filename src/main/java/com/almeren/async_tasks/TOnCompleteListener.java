/*
 * Implements every callback of OnCompleteListenerInterface with an empty body, so a caller can
 * subclass it and override only the callbacks its task delivers. BaseTask calls onComplete() on
 * it, and any callback left unoverridden does nothing when called.
 */
package com.almeren.async_tasks;

import com.almeren.models.TAccount;
import com.almeren.models.UpdatesInfo;

import java.util.ArrayList;
import java.util.Map;

import twitter4j.Status;

public class TOnCompleteListener implements OnCompleteListenerInterface {
    @Override
    public void onComplete() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onComplete(TAccount account, String error) {
    }

    @Override
    public void onComplete(TAccount account) {

    }

    @Override
    public void onComplete(ArrayList<TAccount> accounts, long accountId, String error) {

    }

    @Override
    public void onComplete(ArrayList<TAccount> accounts, long accountId, String error, Map<Long, Integer> unfollowed_map) {

    }

    /**
     * The parameter names here differ from the interface's, for example cursor where the interface
     * has error; only the position and type of a parameter decide which value arrives in it.
     */
    @Override
    public void onComplete(ArrayList<TAccount> accounts, ArrayList<Long> ids, String cursor) {

    }

    @Override
    public void onComplete(ArrayList<Status> list, String cursor) {

    }

    @Override
    public void onComplete(UpdatesInfo updatesInfo) {

    }

    @Override
    public void onComplete(int i) {

    }

    @Override
    public void onComplete(ArrayList<Status> list, String cursor, long userId) {

    }
}
