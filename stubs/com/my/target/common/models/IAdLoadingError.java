// Stand-in for the MyTarget SDK's load error.
package com.my.target.common.models;

public interface IAdLoadingError {
    String getMessage();
}
