package com.selrobex.barc.message;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Handles the processing of packets asynchronously through an executor rather than on the calling thread.</p>
 */
public abstract class AsyncCallbackMessageStream extends AbstractCallbackMessageStream {

	/**
	 * One thread, so packets are offered in the order they arrive and EOS after them. A daemon
	 * thread does not keep the JVM alive.
	 */
	private final ExecutorService mExec = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Stardog.Callback.AsyncMessageStream-%d").build());

	public AsyncCallbackMessageStream(PayloadDecoder theDecoder, ThrowableCodec theCodec) {
		super(theDecoder, theCodec);
	}

	@Override
	protected final void processPacket(final Protocol.BigPacket theCommand) {
		mExec.submit(new Runnable() {
			@Override
			public void run() {
				offer(theCommand);
				if (PacketUtils.isStreamComplete(theCommand)) {
					offer(EOS);
				}
			}
		});
	}

	@Override
	public void close() {
		super.close();

		// Already submitted tasks still run after shutdown; new submissions are rejected.
		mExec.shutdown();
	}

}
