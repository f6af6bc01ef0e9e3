// Stand-in for xUtils 2's ResponseInfo: carries the response body HttpUtils.send hands to RequestCallBack.onSuccess.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
