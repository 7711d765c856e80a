package com.ge.dspmicro.databus.api.data.internal;

/**
 * Common type of all data listeners
 */
public interface IBaseDataListener {
}
