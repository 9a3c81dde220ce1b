/*
 * encode writes the payload with Java serialization and Base64-encodes the bytes; decode undoes
 * both steps and wraps whatever it reads in a new BlobTO. The payload and everything it references
 * must be serializable. Otherwise writeObject throws an IOException, which encode rethrows as
 * UncheckedIOException.
 */
package eu.obsavo.transfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * A Java object that travels inside a JSON transfer object: its string form is the Base64 text of
 * its Java serialization.
 */
public class BlobTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object payload;

	public BlobTO(Object payload) {
		this.payload = payload;
	}

	public Object getPayload() {
		return payload;
	}

	public String encode() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(payload);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The bytes are read only after the try block has closed the stream, so they include what
		// the ObjectOutputStream still buffered.
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public static BlobTO decode(String text) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return new BlobTO(in.readObject());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
