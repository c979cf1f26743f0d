/*
 * Base for background tasks: each constructor stores profile, context and listener and calls init,
 * which creates the TaskResult that subclass setters fill. execute calls initTask, where a
 * subclass builds its Tasks.Task, and adds that task to Tasks.inst().
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;

public abstract class MainTasks<T> {
    protected Tasks.Task<?> task;
    protected Tasks.OnCompleteListener<T> listener;
    protected TaskResult result;
    protected Context context;
    protected TProfile profile;

    public MainTasks(TProfile profile, Context context, Tasks.OnCompleteListener<T> listener) {
        this.profile = profile;
        this.context = context;
        this.listener = listener;
        init();
    }

    public MainTasks(TProfile profile, Context c) {
        this.profile = profile;
        this.context = c;
        this.listener = new Tasks.OnCompleteListener<T>() {

            @Override
            public void onComplete(T result) {

            }

            @Override
            public void onCancel() {

            }
        };
        init();
    }

    /**
     * Runs inside the constructor, before subclass field initializers, so overrides must not rely
     * on those fields.
     */
    protected void init() {
        result = new TaskResult();
    }

    protected void initTask() {}

    public MainTasks(Context context, Tasks.OnCompleteListener<T> listener) {
        this.context = context;
        this.listener = listener;
        this.profile = Twitterizator.profile;

        init();
    }

    public void execute() {
        initTask();
        Tasks.inst().add(task);
    }
}
