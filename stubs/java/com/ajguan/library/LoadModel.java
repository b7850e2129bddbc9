// Stand-in for the EasyRefreshLayout library: whether scrolling to the end asks for more rows.
package com.ajguan.library;

public enum LoadModel {
    COMMON_MODEL, NONE
}
