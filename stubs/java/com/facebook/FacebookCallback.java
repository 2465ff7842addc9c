// Stand-in for the Facebook SDK's FacebookCallback (onSuccess, onCancel, onError).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
