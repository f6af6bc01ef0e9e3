// Stand-in for Baidu Mobile Statistics' StatService: the analytics service is not part of this build, so it does nothing.
package com.baidu.mobstat;

public class StatService {

    public static void setDebugOn(boolean debugOn) {
    }
}
