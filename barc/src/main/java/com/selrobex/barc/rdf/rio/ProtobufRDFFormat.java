/*
 * Declares three binary RDF formats (Binary, QName and QNP) and the Rio parser and writer
 * factories that link each format to its reader and writer. registerFormats adds all six factories
 * to Rio's global registries, and Rio can then look these formats up by name, MIME type or file
 * extension. The class holds static members only and cannot be instantiated.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;
import com.selrobex.common.rdf.rio.BinaryRDFFormat;
import com.google.common.base.Charsets;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * <p>
 * Utility class for working with native Protobuf RDF encoding
 * </p>
 */
public final class ProtobufRDFFormat {

    /**
     * The basic protobuf RDF format
     */
    public static final RDFFormat Binary = new Binary();

    /**
     * Compressed format with the "pcr" extension, handled by ProtobufCompressedRDFReader and
     * ProtobufCompressedRDFWriter.
     */
    public static final RDFFormat QName = new QName();

    /**
     * Format handled by ProtobufQNPRDFReader and ProtobufQNPRDFWriter, with the "pqc" extension.
     */
    public static final RDFFormat QNP = new QNP();

	/**
	 * Make sure this class can't be instantiated
	 */
	private ProtobufRDFFormat() {
		// Throws even when the constructor is reached through reflection.
		throw new AssertionError();
	}

    /**
     * Must run before Rio is asked for these formats. The QNP factories are private, so this
     * method is the only way to make them available.
     */
    public static void registerFormats() {
        RDFParserRegistry.getInstance().add(new ProtobufCompressedRDFParserFactory());
        RDFWriterRegistry.getInstance().add(new ProtobufCompressedRDFWriterFactory());

        RDFParserRegistry.getInstance().add(new ProtobufRDFParserFactory());
        RDFWriterRegistry.getInstance().add(new ProtobufRDFWriterFactory());

        RDFParserRegistry.getInstance().add(new ProtobufQNPRDFParserFactory());
        RDFWriterRegistry.getInstance().add(new ProtobufQNPRDFWriterFactory());
    }

	/**
	 * Simply represents the protobuf RDF binary format
	 */
	private static final class Binary extends RDFFormat implements BinaryRDFFormat {
		Binary() {
			// Arguments follow the RDFFormat constructor: name, MIME type, charset, file
			// extension, then whether namespaces are supported (no) and whether contexts are
			// supported (yes). The same pattern is used for the other two formats.
			super("ProtoRDF", "application/x-binary-protobuf-rdf", Charsets.UTF_8, "pbr", false, true);
		}
	}

    private static final class QName extends RDFFormat implements BinaryRDFFormat {
        QName() {
            super("ProtoCompressedRDF", "application/x-binary-protobuf-compressed-protobuf-rdf", Charsets.UTF_8, "pcr", false, true);
        }
    }

    private static final class QNP extends RDFFormat implements BinaryRDFFormat {
        QNP() {
            super("ProtoQNPCompressedRDF", "application/x-binary-protobuf-qcompressed-protobuf-rdf", Charsets.UTF_8, "pqc", false, true);
        }
    }

    public static final class ProtobufCompressedRDFParserFactory implements RDFParserFactory {

        @Override
        public RDFFormat getRDFFormat() {
            return QName;
        }

        @Override
        public RDFParser getParser() {
            return new ProtobufCompressedRDFReader();
        }
    }

    public static final class ProtobufCompressedRDFWriterFactory implements RDFWriterFactory {

        @Override
        public RDFFormat getRDFFormat() {
            return QName;
        }

        @Override
        public RDFWriter getWriter(OutputStream theOutputStream) {
            // Wraps the output stream in an OutputStreamProtobufWriter before building the writer;
            // the QNP writer factory passes the raw stream instead, and that writer wraps it
            // itself.
            return new ProtobufCompressedRDFWriter(new OutputStreamProtobufWriter(theOutputStream));
        }

        @Override
        public RDFWriter getWriter(Writer theWriter) {
            // Character writers are rejected because the output is binary.
            throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
        }
    }

	public static final class ProtobufRDFParserFactory implements RDFParserFactory {

		@Override
		public RDFFormat getRDFFormat() {
			return Binary;
		}

		@Override
		public RDFParser getParser() {
			return new ProtobufRDFReader();
		}
	}

	public static final class ProtobufRDFWriterFactory implements RDFWriterFactory {

		@Override
		public RDFFormat getRDFFormat() {
			return Binary;
		}

		@Override
		public RDFWriter getWriter(final OutputStream theOutputStream) {
			return new ProtobufRDFWriter(new OutputStreamProtobufWriter(theOutputStream));
		}

		@Override
		public RDFWriter getWriter(final Writer theWriter) {
			throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
		}
	}

    private static final class ProtobufQNPRDFParserFactory implements RDFParserFactory {

        @Override
        public RDFFormat getRDFFormat() {
            return QNP;
        }

        @Override
        public RDFParser getParser() {
            return new ProtobufQNPRDFReader();
        }
    }

    private static final class ProtobufQNPRDFWriterFactory implements RDFWriterFactory {

        @Override
        public RDFFormat getRDFFormat() {
            return QNP;
        }

        @Override
        public RDFWriter getWriter(final OutputStream theOutputStream) {
            return new ProtobufQNPRDFWriter(theOutputStream);
        }

        @Override
        public RDFWriter getWriter(final Writer theWriter) {
            throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
        }
    }
}
