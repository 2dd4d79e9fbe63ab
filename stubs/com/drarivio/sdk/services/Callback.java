// Stand-in for the maker's SDK: the answer of an SDK call, always delivered later on the main looper.
package com.drarivio.sdk.services;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable error);
}
