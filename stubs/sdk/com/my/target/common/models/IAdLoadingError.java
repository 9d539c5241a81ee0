// Stand-in for the myTarget ads SDK (com.my.target): the error handed to onNoAd.
package com.my.target.common.models;

public interface IAdLoadingError {
    int getCode();

    String getMessage();
}
