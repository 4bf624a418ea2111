// Stand-in for Play Core's OnSuccessListener: given the result of a successful Task.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
