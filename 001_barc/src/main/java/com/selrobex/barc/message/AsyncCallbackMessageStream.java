package com.selrobex.barc.message;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.util.concurrent.Executors2;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>Handles the processing of packets asynchronously through an executor rather than on the calling thread.</p>
 */
public abstract class AsyncCallbackMessageStream extends AbstractCallbackMessageStream {

	/**
	 * Pool is capped at 1024 threads; beyond that the submitting thread runs the task itself.
	 * Daemon threads do not keep the JVM alive.
	 */
	private final ExecutorService mExec = Executors2.cachedThreadPoolBuilder().maxPoolSize(1024).callerRuns().keepAlive(5L, TimeUnit.SECONDS).threadFactory(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Stardog.Callback.AsyncMessageStream-%d").build()).build();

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
