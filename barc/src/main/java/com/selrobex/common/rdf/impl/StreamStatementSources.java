package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

/**
 * Creates {@link StatementSource}s over streams of RDF: one-time sources, which read their input once, or reusable
 * ones, which spool it into a file first.
 */
public final class StreamStatementSources {

	/**
	 * Creates statement sources.
	 */
	public interface StatementSourceCreator {

		/**
		 * Creates a reference to a file of RDF.
		 *
		 * @param theFormat the format of the file
		 * @param theFile the file
		 * @param theContext the context of the statements, or null to keep their own
		 * @return the reference
		 */
		default RDFFileReference createRef(final RDFFormat theFormat, final File theFile, final Resource theContext) {
			// The default only wraps the file; it neither reads nor checks it.
			return new RDFFileReference(theFile, theFormat, theContext);
		}

		/**
		 * Creates a source of the statements parsed from the stream, which the source closes.
		 *
		 * @param theFormat the format of the stream
		 * @param theStream the stream
		 * @param theContext the context of the statements, or null to keep their own
		 * @return the source
		 */
		StatementSource create(RDFFormat theFormat, InputStream theStream, Resource theContext) throws IOException;

		/**
		 * Creates a source of the statements parsed from the bytes.
		 *
		 * @param theFormat the format of the bytes
		 * @param theBytes the bytes
		 * @param theContext the context of the statements, or null to keep their own
		 * @return the source
		 */
		default StatementSource create(final RDFFormat theFormat, final ByteSource theBytes, final Resource theContext) throws IOException {
			// Each call opens a new stream from the bytes, which the created source then owns and
			// closes.
			return create(theFormat, theBytes.openStream(), theContext);
		}

		/**
		 * Creates a source of the statements of the iterator, which the source closes.
		 *
		 * @param theStatements the statements
		 * @param theContext the context of the statements, or null to keep their own
		 * @return the source
		 */
		StatementSource create(StatementIterator theStatements, Resource theContext);
	}

	/**
	 * No instances
	 */
	private StreamStatementSources() {
		throw new AssertionError();
	}

	/**
	 * Returns a creator of one-time sources which parse with the default parser config.
	 *
	 * @return the creator
	 */
	public static StatementSourceCreator oneTime() {
		return oneTime(new ParserConfig());
	}

	/**
	 * Returns a creator of one-time sources: a source reads its input once, when its statements are first asked for.
	 *
	 * @param theConfig the config of the parsers
	 * @return the creator
	 */
	public static StatementSourceCreator oneTime(final ParserConfig theConfig) {
		return new StatementSourceCreator() {
			@Override
			public StatementSource create(final RDFFormat theFormat, final InputStream theStream, final Resource theContext) {
				// Parsing waits for the first statements call; the stream is also the source's
				// input, so closing the source closes it even if it was never parsed.
				return new OneTimeSource(() -> parse(theStream, theFormat, theConfig, theContext), theStream);
			}

			@Override
			public StatementSource create(final StatementIterator theStatements, final Resource theContext) {
				// Closing the source closes the given iterator whether or not its statements were
				// read.
				return new OneTimeSource(() -> new ContextStatementIterator(theStatements, theContext), theStatements::close);
			}
		};
	}

	/**
	 * Returns a creator of reusable sources: the executor drains the input of a source into a temporary file in the
	 * spool format, and the statements are parsed from that file as often as they are asked for.
	 *
	 * @param theExecutor the executor which spools the input
	 * @param theSpoolFormat the format of the file
	 * @param theConfig the config of the parsers of the input
	 * @return the creator
	 */
	public static StatementSourceCreator reusable(final ExecutorService theExecutor, final RDFFormat theSpoolFormat, final ParserConfig theConfig) {
		return new StatementSourceCreator() {
			@Override
			public StatementSource create(final RDFFormat theFormat, final InputStream theStream, final Resource theContext) throws IOException {
				// The spool file is created before this returns, so a failure to create it reaches
				// the caller; parsing runs on the executor.
				return SpooledSource.spool(() -> parse(theStream, theFormat, theConfig, theContext), theExecutor, theSpoolFormat);
			}

			@Override
			public StatementSource create(final StatementIterator theStatements, final Resource theContext) {
				try {
					// This overload cannot throw IOException, so a failure to create the spool
					// file is rethrown unchecked.
					return SpooledSource.spool(() -> new ContextStatementIterator(theStatements, theContext), theExecutor, theSpoolFormat);
				}
				catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	/**
	 * Parses the stream, and closes it. A compressed format is decompressed first and parsed as its base format,
	 * which it equals.
	 */
	static StatementIterator parse(final InputStream theStream, final RDFFormat theFormat, final ParserConfig theConfig, final Resource theContext) {
		// Every statement is collected in memory before the iterator is returned, so the stream is
		// fully read and closed by then.
		final List<Statement> aStatements = new ArrayList<>();

		try (InputStream aStream = theStream) {
			final RDFParser aParser = Rio.createParser(theFormat);

			aParser.setParserConfig(theConfig);
			aParser.setRDFHandler(new StatementCollector(aStatements));
			aParser.parse(RDFCompressedFormat.getCompression(theFormat) == RDFCompressedFormat.Compression.GZIP
			              ? new GZIPInputStream(aStream)
			              : aStream, "");
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return new ContextStatementIterator(aStatements.iterator(), theContext);
	}

	/**
	 * A source whose statements can be asked for once.
	 */
	private static final class OneTimeSource implements StatementSource {

		private final Supplier<StatementIterator> mStatements;

		private final Closeable mInput;

		private final AtomicBoolean mRead = new AtomicBoolean();

		private OneTimeSource(final Supplier<StatementIterator> theStatements, final Closeable theInput) {
			mStatements = theStatements;
			mInput = theInput;
		}

		@Override
		public StatementIterator statements() {
			// compareAndSet lets exactly one caller through, even across threads; any later call
			// throws IllegalStateException.
			Preconditions.checkState(mRead.compareAndSet(false, true), "The statements of a one-time source can be read only once");

			return mStatements.get();
		}

		@Override
		public void close() throws IOException {
			// Closes the input whether or not the statements were asked for.
			mInput.close();
		}
	}

	/**
	 * A source whose input is spooled into a file, which it deletes when closed.
	 */
	private static final class SpooledSource implements StatementSource {

		private final Future<?> mSpool;

		private final RDFFileReference mFile;

		private SpooledSource(final Future<?> theSpool, final RDFFileReference theFile) {
			mSpool = theSpool;
			mFile = theFile;
		}

		/**
		 * Starts writing the statements into a new temporary file on the executor.
		 */
		private static SpooledSource spool(final Supplier<StatementIterator> theStatements, final ExecutorService theExecutor,
		                                   final RDFFormat theFormat) throws IOException {
			// The file exists from here on and only close deletes it, so a source that is never
			// closed leaves it in the temporary directory.
			final File aFile = File.createTempFile("statements", "." + theFormat.getDefaultFileExtension());

			return new SpooledSource(theExecutor.submit(() -> {
				// opened before the input is drained, so a source closed while spooling leaves no file behind
				try (OutputStream aOut = new BufferedOutputStream(new FileOutputStream(aFile));
				     StatementIterator aStatements = theStatements.get()) {
					final RDFWriter aWriter = Rio.createWriter(theFormat, aOut);

					aWriter.startRDF();
					while (aStatements.hasNext()) {
						aWriter.handleStatement(aStatements.next());
					}
					aWriter.endRDF();
				}

				// Returning a value makes the task a Callable, so writing may throw IOException,
				// which the future then reports as its cause.
				return null;
			}), new RDFFileReference(aFile, theFormat, null));
		}

		@Override
		public StatementIterator statements() {
			try {
				// Waits until the file is fully written, even through interrupts, so no
				// half-written file is parsed; each call parses the file again.
				Uninterruptibles.getUninterruptibly(mSpool);
			}
			catch (ExecutionException e) {
				// Runtime exceptions and errors from the spool are rethrown as they are.
				Throwables.throwIfUnchecked(e.getCause());
				// writing the file is the spool's only checked failure
				throw new UncheckedIOException((IOException) e.getCause());
			}

			return mFile.statements();
		}

		@Override
		public void close() throws IOException {
			// Once the file is deleted, later statements calls fail with UncheckedIOException; a
			// second close does nothing.
			Files.deleteIfExists(mFile.get().toPath());
		}
	}

	/**
	 * Iterates over statements, giving each the context when it is not null; closing it closes a
	 * {@link StatementIterator}.
	 */
	private static final class ContextStatementIterator extends AbstractStatementIterator {

		private final Iterator<Statement> mStatements;

		private final Resource mContext;

		private ContextStatementIterator(final Iterator<Statement> theStatements, final Resource theContext) {
			mStatements = theStatements;
			mContext = theContext;
		}

		@Override
		public boolean hasNext() {
			return mStatements.hasNext();
		}

		@Override
		public Statement next() {
			final Statement aStmt = mStatements.next();

			// A non-null context replaces the statement's own; with null, each statement is
			// returned unchanged.
			return mContext == null
			       ? aStmt
			       : SimpleValueFactory.getInstance().createStatement(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), mContext);
		}

		@Override
		public void close() {
			// Only a StatementIterator is closed; a plain iterator, such as one over the parsed
			// list, has nothing to release.
			if (mStatements instanceof StatementIterator) {
				((StatementIterator) mStatements).close();
			}
		}
	}
}
