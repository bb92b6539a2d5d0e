/*
 * Creates a MessageStream that uses the given payload decoder and throwable codec.
 */
package com.selrobex.barc.message;

import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.ThrowableCodec;

public interface MessageStreamFactory {

	public MessageStream create(PayloadDecoder theDecoder, ThrowableCodec theThrowableCodec);

}
