/*
 * Task lifecycle states; HYReceiveTask.run sets TaskStateFinish when it ends.
 */
package com.j1.wireless.sender;

public enum HYTaskState {
    TaskStateActive,
    TaskStateCancel,
    TaskStateFinish,
    TaskStateRuning
}
