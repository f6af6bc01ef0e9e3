// Stand-in for xUtils 2's HttpRequest: holds the HttpMethod enum HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        POST
    }
}
