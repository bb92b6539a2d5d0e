package com.selrobex.common.protocols.rpc;

import java.util.UUID;

/**
 * <p>A message: its id, its type, the type of the data it carries, its context and that data.</p>
 *
 * @param <C> the type of the context
 * @param <T> the type of the data
 */
public final class Message<C extends MessageContext, T> {

	private final UUID mId;
	private final MessageType mMessageType;
	private final MessageType mDatatype;
	private final C mContext;
	private final T mObject;

	/**
	 * Every field is final and set only here; none is checked for null, so a context, for one, may
	 * be null.
	 */
	private Message(final UUID theId, final MessageType theMessageType, final MessageType theDatatype, final C theContext, final T theObject) {
		mId = theId;
		mMessageType = theMessageType;
		mDatatype = theDatatype;
		mContext = theContext;
		mObject = theObject;
	}

	/**
	 * Create a message which carries data.
	 */
	public static <C extends MessageContext, T> Message<C, T> create(final UUID theId, final MessageType theMessageType, final MessageType theDatatype,
	                                                                 final C theContext, final T theObject) {
		return new Message<>(theId, theMessageType, theDatatype, theContext, theObject);
	}

	/**
	 * Create a message which carries no data.
	 */
	public static <C extends MessageContext, T> Message<C, T> create(final UUID theId, final MessageType theMessageType, final MessageType theDatatype,
	                                                                 final C theContext) {
		// A message built here returns null from both getObject and getException.
		return new Message<>(theId, theMessageType, theDatatype, theContext, null);
	}

	/**
	 * @return the id of the message
	 */
	public UUID getId() {
		return mId;
	}

	/**
	 * @return the type of the message
	 */
	public MessageType getMessageType() {
		return mMessageType;
	}

	/**
	 * @return the type of the data the message carries
	 */
	public MessageType getDatatype() {
		return mDatatype;
	}

	/**
	 * @return the context of the message
	 */
	public C getContext() {
		return mContext;
	}

	/**
	 * @return the data the message carries, null if none
	 */
	public T getObject() {
		return mObject;
	}

	/**
	 * @return the error an error message carries, null if the data is no error
	 */
	public Throwable getException() {
		// The data counts as an error only when it is a Throwable; the message type alone never
		// makes it one, and null data gives null.
		return mObject instanceof Throwable ? (Throwable) mObject : null;
	}
}
