// Stand-in for xUtils 2's RequestParams: the files HttpUtils.send posts as multipart/form-data parts.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    /** Part name to file, in the order added. */
    public final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public void addBodyParameter(String name, File file) {
        fileParams.put(name, file);
    }
}
