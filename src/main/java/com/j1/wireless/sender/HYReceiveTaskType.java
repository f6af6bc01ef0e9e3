/*
 * Marks where a receive task comes from; HYReceiveTask defaults to local.
 */
package com.j1.wireless.sender;

public enum HYReceiveTaskType {
    ReceiveTypeLocal,
    ReceiveTypeRemote
}
