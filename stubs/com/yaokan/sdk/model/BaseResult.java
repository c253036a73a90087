// Stand-in for the IR code cloud SDK: the base of every answer the cloud gives.
package com.yaokan.sdk.model;

public class BaseResult {
}
