package io.pov.api;

/**
 * The data argument's type depends on the task: JSONObject, Cursor, Object[] or LoginResponse. For
 * most tasks it may be null.
 */
public interface TaskCompleteCallback {

    /**
     *
     * @param data result of the task execution
     */
    void onComplete(Object data);

}
