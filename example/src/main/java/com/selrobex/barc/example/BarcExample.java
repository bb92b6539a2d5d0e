/*
 * Runs a BARC server and a client in one process over loopback TCP, sends seven messages of
 * different datatypes from the client and prints the string that each server reply carries. Both
 * ends share one Netty event loop group and build the same pipeline: length framing, protobuf
 * BigPacket coding, then the BARC packet decoder and encoder from their own Guice injector, with a
 * final handler on top. Each send blocks on a queue that the client handler fills, so the messages
 * go strictly one at a time. The server handler passes each message to one worker thread, which
 * describes the object and writes back a reply under the same message id.
 */
package com.selrobex.barc.example;

import com.selrobex.barc.BarcPacketCodec;
import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ProtocolConstants;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.barc.client.BigPacketClientModule;
import com.selrobex.barc.server.BarcServerModule;
import com.selrobex.common.base.Option;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Model;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.IteratingTupleQueryResult;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Starts a BARC server and a client on the loopback interface, sends one message of each kind from the client and
 * prints what the server says it received.  It does the host's part only: sockets, framing and threads; every BARC
 * handler comes from the library's Guice modules.</p>
 */
public final class BarcExample {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private BarcExample() {
	}

	public static void main(final String[] theArgs) throws Exception {
		// Integer.getInteger reads the system property named after the port option and falls back
		// to its default when the property is unset or not a number.
		final int aPort = Integer.getInteger(ProtocolConstants.RPC_PORT.name(), ProtocolConstants.RPC_PORT.defaultValue());

		final Injector aServerInjector = Guice.createInjector(new BarcServerModule());
		// The client injector needs ClientBindings on top of its module, while the server's module
		// stands alone.
		final Injector aClientInjector = Guice.createInjector(new BigPacketClientModule(), new ClientBindings());

		// Two threads are shared by the server's listening and child channels and by the client
		// channel.
		final EventLoopGroup aGroup = new NioEventLoopGroup(2);
		final ExecutorService aServerWorker = Executors.newSingleThreadExecutor();
		// The client handler fills this queue on the event loop, and send drains it on the main
		// thread.
		final BlockingQueue<Message> aAnswers = new LinkedBlockingQueue<>();

		try {
			// sync waits for the bind to finish, so the connect below cannot run before the server
			// is listening.
			final Channel aServer = new ServerBootstrap().group(aGroup)
			                                             .channel(NioServerSocketChannel.class)
			                                             .childHandler(pipeline(aServerInjector, new ServerHandler(aServerWorker)))
			                                             .bind("127.0.0.1", aPort).sync().channel();

			final Channel aClient = new Bootstrap().group(aGroup)
			                                       .channel(NioSocketChannel.class)
			                                       .handler(pipeline(aClientInjector, new ChannelInboundHandlerAdapter() {
				                                       @Override
				                                       public void channelRead(final ChannelHandlerContext theContext, final Object theMessage) {
					                                       // The cast holds because the BigPacketDecoder ahead
					                                       // of this handler in the pipeline hands it Messages.
					                                       aAnswers.add((Message) theMessage);
				                                       }
			                                       }))
			                                       .connect("127.0.0.1", aPort).sync().channel();

			System.out.println("BARC server listening on 127.0.0.1:" + aPort);

			// A real file holds three statements: alice knows bob, alice knows carol, and bob's
			// name. deleteOnExit removes it when the JVM exits.
			final File aTurtle = File.createTempFile("barc-example", ".ttl");
			aTurtle.deleteOnExit();
			Files.write(aTurtle.toPath(), ("@prefix ex: <urn:ex:> .\n"
			                               + "ex:alice ex:knows ex:bob, ex:carol .\n"
			                               + "ex:bob ex:name \"Bob\"@en .\n").getBytes(StandardCharsets.UTF_8));

			// 3 * 1024 * 1024 + 17 = 3,145,745 bytes, filled from a fixed seed so every run sends
			// the same bytes; the server reports the count it read.
			final byte[] aBytes = new byte[3 * 1024 * 1024 + 17];
			new java.util.Random(42).nextBytes(aBytes);

			send(aClient, aAnswers, PrimitiveTypes.String, "hello", null);
			send(aClient, aAnswers, PrimitiveTypes.ListStrings, Arrays.asList("a", "b", "c"), null);
			send(aClient, aAnswers, RDFTypes.Graph, graph(), null);
			send(aClient, aAnswers, RDFTypes.SelectResult, selectResult(), null);
			send(aClient, aAnswers, PrimitiveTypes.Binary, new ByteArrayInputStream(aBytes), null);
			// The file reference message also carries its RDF format in the message context, next
			// to the format given in the reference itself.
			send(aClient, aAnswers, RDFTypes.Binary, new RDFFileReference(aTurtle, RDFFormat.TURTLE, null),
			     new MessageContext(ImmutableMap.<Option<?>, Object>of(BarcPacketCodec.FORMAT, RDFFormat.TURTLE)));
			// An exception travels as the message object, and the server describes it by its class
			// name and message.
			send(aClient, aAnswers, PrimitiveTypes.ErrorType, new IllegalStateException("something failed"), null);

			// The client closes before the server. The finally block then stops the worker and the
			// event loops even if a send threw.
			aClient.close().sync();
			aServer.close().sync();
		}
		finally {
			aServerWorker.shutdownNow();
			// A zero quiet period and a one-second timeout keep shutdown short, and sync waits
			// until it is done.
			aGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
		}
	}

	/**
	 * Sends one message and waits for the server's answer, so no two streams are ever written at once.
	 */
	private static void send(final Channel theChannel, final BlockingQueue<Message> theAnswers, final MessageType theType,
	                         final Object theObject, final MessageContext theContext) throws Exception {
		// sync waits until the message has been written and flushed, so a write failure is thrown
		// here.
		theChannel.writeAndFlush(Message.create(UUID.randomUUID(), theType, theType, theContext, theObject)).sync();

		// The 30-second wait bounds a lost reply; null means nothing arrived in time.
		final Message aAnswer = theAnswers.poll(30, TimeUnit.SECONDS);
		if (aAnswer == null) {
			throw new IllegalStateException("No answer for " + theType);
		}

		System.out.println("sent " + name(theType) + " -> server received " + aAnswer.getObject());
	}

	private static ChannelInitializer<SocketChannel> pipeline(final Injector theInjector, final ChannelInboundHandlerAdapter theHandler) {
		return new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(final SocketChannel theChannel) {
				final ChannelPipeline aPipeline = theChannel.pipeline();

				// Inbound frames start with a length field SIZE_FRAME_IN_BYTES wide at offset 0,
				// which is stripped before protobuf decoding, and frames over
				// MAX_FRAME_SIZE_IN_BYTES are refused. The prepender on the next line writes a
				// field of the same width on outbound frames.
				aPipeline.addLast(new LengthFieldBasedFrameDecoder(ProtocolConstants.MAX_FRAME_SIZE_IN_BYTES, 0, ProtocolConstants.SIZE_FRAME_IN_BYTES,
				                                                   0, ProtocolConstants.SIZE_FRAME_IN_BYTES));
				aPipeline.addLast(new LengthFieldPrepender(ProtocolConstants.SIZE_FRAME_IN_BYTES));
				aPipeline.addLast(new ProtobufDecoder(Protocol.BigPacket.getDefaultInstance()));
				aPipeline.addLast(new ProtobufEncoder());
				// Inbound data runs down this list in order, from the frame decoder to theHandler.
				// Writes from theHandler run back up through BigPacketEncoder, ProtobufEncoder and
				// LengthFieldPrepender.
				aPipeline.addLast(theInjector.getInstance(BigPacketDecoder.class));
				aPipeline.addLast(theInjector.getInstance(BigPacketEncoder.class));
				// theHandler is one instance added to every channel this initializer sets up,
				// which is why ServerHandler is marked Sharable.
				aPipeline.addLast(theHandler);
			}
		};
	}

	private static String name(final MessageType theType) {
		// The class's simple name comes first, so constants with the same name in PrimitiveTypes
		// and RDFTypes, such as Binary, print apart.
		return theType.getClass().getSimpleName() + "." + theType;
	}

	private static Model graph() {
		final Model aModel = new LinkedHashModel();
		aModel.add(VF.createIRI("urn:ex:alice"), VF.createIRI("urn:ex:age"), VF.createLiteral(42));
		// One statement is in the default graph and one is in a named graph.
		aModel.add(VF.createIRI("urn:ex:alice"), VF.createIRI("urn:ex:name"), VF.createLiteral("Alice", "en"), VF.createIRI("urn:ex:people"));
		return aModel;
	}

	private static TupleQueryResult selectResult() {
		final MapBindingSet aFirst = new MapBindingSet();
		aFirst.addBinding("s", VF.createIRI("urn:ex:alice"));
		aFirst.addBinding("o", VF.createLiteral("Alice"));

		final MapBindingSet aSecond = new MapBindingSet();
		// The second row binds only "s", so the server counts 2 rows and 2 + 1 = 3 bound values.
		aSecond.addBinding("s", VF.createIRI("urn:ex:bob"));

		return new IteratingTupleQueryResult(Arrays.asList("s", "o"), Arrays.<BindingSet>asList(aFirst, aSecond));
	}

	/**
	 * What a client binds beside {@link BigPacketClientModule}: the server gets these from its own module.
	 */
	private static final class ClientBindings extends AbstractModule {
		@Override
		protected void configure() {
			// Marks the objects of this injector as the client side.
			bind(Boolean.class).annotatedWith(Names.named("is.client")).toInstance(Boolean.TRUE);
			// Daemon threads let the JVM exit even though main never shuts this pool down.
			bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool(theRunnable -> {
				final Thread aThread = new Thread(theRunnable);
				aThread.setDaemon(true);
				return aThread;
			}));
			// Declares an empty set of ThrowableCodecs, so that Set<ThrowableCodec> can be
			// injected with no codecs added.
			Multibinder.newSetBinder(binder(), ThrowableCodec.class);
		}
	}

	/**
	 * Reads each message on a worker thread, since streamed messages block until their packets arrive on the event
	 * loop, and answers with a string that says what arrived.
	 */
	@io.netty.channel.ChannelHandler.Sharable
	private static final class ServerHandler extends ChannelInboundHandlerAdapter {
		/**
		 * Does the describing work off the event loop. main gives it a single thread, so messages
		 * are described one at a time in the order they arrive.
		 */
		private final ExecutorService mWorker;

		ServerHandler(final ExecutorService theWorker) {
			mWorker = theWorker;
		}

		@Override
		public void channelRead(final ChannelHandlerContext theContext, final Object theMessage) {
			final Message aMessage = (Message) theMessage;

			// Returning at once frees the event loop to deliver the packets that a streamed object
			// is still waiting on.
			mWorker.execute(() -> {
				String aAnswer;
				try {
					aAnswer = name(aMessage.getDatatype()) + ": " + describe(aMessage.getObject());
				}
				catch (Exception e) {
					// A failure to read the object still produces a reply, so the client's send
					// does not wait out its timeout.
					aAnswer = name(aMessage.getDatatype()) + " failed: " + e;
				}
				// Replies under the incoming id. Netty hands this write from the worker thread to
				// the channel's event loop.
				theContext.writeAndFlush(Message.create(aMessage.getId(), PrimitiveTypes.String, PrimitiveTypes.String, null, aAnswer));
			});
		}

		@Override
		public void exceptionCaught(final ChannelHandlerContext theContext, final Throwable theCause) {
			// Only prints the cause; the channel is left open.
			System.err.println("server: " + theCause);
		}

		private static String describe(final Object theObject) throws Exception {
			if (theObject instanceof String) {
				return "'" + theObject + "'";
			}
			else if (theObject instanceof List) {
				// Only the size is read, so any list is reported as strings.
				return ((List<?>) theObject).size() + " strings";
			}
			else if (theObject instanceof Model) {
				return ((Model) theObject).size() + " statements, " + ((Model) theObject).contexts().size() + " contexts";
			}
			else if (theObject instanceof TupleQueryResult) {
				final TupleQueryResult aResult = (TupleQueryResult) theObject;
				int aRows = 0;
				int aValues = 0;
				while (aResult.hasNext()) {
					aRows++;
					aValues += aResult.next().size();
				}
				// The result is drained and closed before its names are read for the reply.
				aResult.close();
				return aRows + " rows of " + aResult.getBindingNames() + ", " + aValues + " bound values";
			}
			else if (theObject instanceof InputStream) {
				try (InputStream aStream = (InputStream) theObject) {
					// ByteStreams.exhaust reads to the end and returns the count, and
					// try-with-resources then closes the stream.
					return ByteStreams.exhaust(aStream) + " bytes";
				}
			}
			else if (theObject instanceof StatementSource) {
				int aCount = 0;
				// The resources close in reverse order: first the iterator, then the source.
				try (StatementSource aSource = (StatementSource) theObject; StatementIterator aStatements = aSource.statements()) {
					while (aStatements.hasNext()) {
						aStatements.next();
						aCount++;
					}
				}
				return aCount + " statements";
			}
			else if (theObject instanceof Throwable) {
				return theObject.getClass().getSimpleName() + " '" + ((Throwable) theObject).getMessage() + "'";
			}
			// This also covers null, which prints as "null".
			return String.valueOf(theObject);
		}
	}
}
