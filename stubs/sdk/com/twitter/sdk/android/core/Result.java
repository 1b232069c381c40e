// Stand-in for Twitter Kit (which no registry serves): a request's result, holding its data.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
