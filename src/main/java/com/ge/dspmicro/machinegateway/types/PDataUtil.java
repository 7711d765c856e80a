package com.ge.dspmicro.machinegateway.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialization of lists of PDataValue with Java's object streams
 */
public final class PDataUtil {

	private PDataUtil() {
	}

	/**
	 * @param dataList data values to serialize
	 * @return serialized byte array
	 * @throws IOException if the list can't be written
	 */
	public static byte[] serializeDataValue(List<PDataValue> dataList) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<PDataValue>(dataList));
		}
		return bytes.toByteArray();
	}

	/**
	 * @param input stream holding a list serialized by serializeDataValue
	 * @return deserialized data values
	 * @throws IOException if the stream can't be read
	 * @throws ClassNotFoundException if the stream holds an unknown class
	 */
	@SuppressWarnings("unchecked")
	public static List<PDataValue> deserializeDataValue(InputStream input) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(input)) {
			return (List<PDataValue>) in.readObject();
		}
	}
}
