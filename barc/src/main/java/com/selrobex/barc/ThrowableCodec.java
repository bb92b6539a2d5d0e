/*
 * Contract for converting between Throwables and ErrorMessage protobufs, with canTransform checks
 * by error code or by throwable.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;

public interface ThrowableCodec {

    boolean canTransform(int theCode);

    boolean canTransform(Throwable theThrowable);

    <T extends Throwable> T decode(Protocol.ErrorMessage theMessage) throws DecodingException;

    Protocol.ErrorMessage encode(Throwable theThrowable) throws EncodingException;
}
