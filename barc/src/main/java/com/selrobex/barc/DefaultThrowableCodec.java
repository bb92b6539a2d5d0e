/*
 * Maps exceptions to and from protocol error messages through a fixed table of integer codes 0 to
 * 16, each paired with one exception class. encode looks up the exact runtime class of a
 * throwable, falls back to code 0 for any class not in the table, and sends that code with a
 * message. decode reverses this: it finds the class for the code and builds a new instance through
 * its single-String constructor. The two canTransform checks let callers ask beforehand whether a
 * code or a throwable is covered.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.MissingIdException;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Range;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The canonical {@link ThrowableCodec}.
 */
public final class DefaultThrowableCodec implements ThrowableCodec {
	/**
	 * Constant for slf4j logging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultThrowableCodec.class);

	/**
	 * Fixed index bijection between int and a Class.
	 */
	private ImmutableBiMap<Integer,Class> mSupportedExceptions = ImmutableBiMap.<Integer, Class>builder()
		.put(0, Exception.class)
		// Base exceptions
		.put(1, SSLException.class)
		.put(2, IdAwareException.class)
		.put(3, MissingIdException.class)
		.put(4, DecodingException.class)
		.put(5, EncodingException.class)
		.put(6, AuthenticationException.class)
		.put(7, AuthorizationException.class)
		// Java Exceptions
		.put(8, RuntimeException.class)
		.put(9, NullPointerException.class)
		.put(10, UnsupportedOperationException.class)
		.put(11, IllegalArgumentException.class)
		.put(12, IllegalStateException.class)
		.put(13, IndexOutOfBoundsException.class)
		.put(14, ArrayIndexOutOfBoundsException.class)
		.put(15, IOException.class)
		.put(16, FileNotFoundException.class)
		.build();
	
	/**
	 * The range defined by the indexes of given the fixed {@link com.google.common.collect.BiMap}.
	 */
	private Range<Integer> mErrorRange;

	/**
	 * Construct a new {@link DefaultThrowableCodec} with defaults.
	 */
	public DefaultThrowableCodec() {
		// The bounds match the map's keys 0 to 16, so any new map entry needs this range widened
		// as well.
		mErrorRange = Range.closed(0, 16);
	}

	@Override
	public boolean canTransform(int theErrorCode){
		return mErrorRange.contains(theErrorCode);
	}

	@Override
	public boolean canTransform(Throwable theThrowable) {
		// Matching uses the exact class, not subclasses, so a subclass of IllegalArgumentException
		// returns false here.
		return mSupportedExceptions.values().contains(theThrowable.getClass());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Throwable> T decode(Protocol.ErrorMessage theMessage) throws DecodingException {
		Class<? extends Throwable> clazz = mSupportedExceptions.get(theMessage.getError());
		if (clazz == null) {
			throw new DecodingException(String.format("Cannot decode, %s is an unsupported exception code", theMessage.getError()));
		}
		try {
			// Each mapped class must have a public String constructor; otherwise the reflective
			// failure is wrapped in a DecodingException.
			return (T) clazz.getConstructor(String.class).newInstance(theMessage.getMessage());
		}
		catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new DecodingException(e);
		}
	}

	@Override
	public Protocol.ErrorMessage encode(Throwable theException) {
		String aMsg = theException.getMessage();
		// An exact-class lookup again, so unlisted subclasses fall through to code 0 and decode
		// back as plain Exception.
		Integer code = mSupportedExceptions.inverse().get(theException.getClass());
		if (code == null) {
			code = 0;
			LOGGER.debug(String.format(
				"There was an unknown exception that cannot be handled by any throwable codec. "
				+ "The default codec is munging as Exception. " + " The original type was: %s with an error message: %s",
				theException.getClass(),
				aMsg
			));
		}

		if (aMsg == null) {
			// Keeps the message field non-empty; for example a bare NullPointerException is sent
			// as "java.lang.NullPointerException" under code 9.
			aMsg = theException.toString();
		}

		return Protocol.ErrorMessage.newBuilder().setError(code).setMessage(aMsg).build();
	}
}
