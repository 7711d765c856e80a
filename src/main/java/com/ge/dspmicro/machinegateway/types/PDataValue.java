package com.ge.dspmicro.machinegateway.types;

import java.io.Serializable;

/**
 * One machine data point: the address it was read from and its value
 */
public class PDataValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String address;
	private final String value;

	/**
	 * @param address address of the data point
	 * @param value value of the data point
	 */
	public PDataValue(String address, String value) {
		this.address = address;
		this.value = value;
	}

	/**
	 * @return address of the data point
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return value of the data point
	 */
	public String getValue() {
		return value;
	}
}
