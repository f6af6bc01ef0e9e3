// Stand-in for Baidu Frontia's FrontiaApplication: a plain Application (the push service is not part of this build).
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
