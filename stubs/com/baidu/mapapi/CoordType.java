// Stand-in for the Baidu map SDK (a map host): the coordinate types its maps take.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
