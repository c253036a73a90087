// Stand-in for the IR code cloud SDK: a remote control of the catalogue that matches a brand and type.
package com.yaokan.sdk.model;

public class MatchRemoteControl extends RemoteControl {
}
