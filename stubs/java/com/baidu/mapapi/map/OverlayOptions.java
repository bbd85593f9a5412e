/*
 * Stand-in for the Baidu map SDK (not served by a registry): OverlayOptions, the description of
 * one overlay added to a BaiduMap.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
