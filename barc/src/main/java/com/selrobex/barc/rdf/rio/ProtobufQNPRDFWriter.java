/*
 * Encodes Sesame statements into the QNP packet stream that ProtobufQNPRDFReader reads back. Each
 * statement becomes a QNPStatement that leaves out its subject and object when they equal those of
 * the previous statement in the same context. IRIs and datatypes are stored as an integer
 * namespace id plus local name, and language tags as integer ids. Two pairs of maps track these
 * ids: the full maps keep every id issued, and the "new" maps keep only ids not yet sent. The
 * prePacketWrite override writes those pending ids as dictionary packets and clears them. endRDF
 * calls the base class's finish to flush buffered statements.
 */
package com.selrobex.barc.rdf.rio;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectLongHashMap;
import com.carrotsearch.hppc.ObjectLongMap;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.barc.rdf.BARC.BNodeOrLiteral;
import com.selrobex.barc.rdf.BARC.CValueType;
import com.selrobex.barc.rdf.BARC.CompressedValue;
import com.selrobex.barc.rdf.BARC.Dictionary;
import com.selrobex.barc.rdf.BARC.LangLiteral;
import com.selrobex.barc.rdf.BARC.PredicateDictionary;
import com.selrobex.barc.rdf.BARC.PredicateEntry;
import com.selrobex.barc.rdf.BARC.QName;
import com.selrobex.barc.rdf.BARC.TypedLiteral;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.util.Literals;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

public final class ProtobufQNPRDFWriter extends StreamedPacketWriter implements RDFWriter {

    /**
     * Maps each namespace or language token to its id. Ids start at 1, so a 0 from get means the
     * token has no id yet.
     */
    private final ObjectIntMap<String> mLookup;

    /**
     * Ids issued since the last dictionary packet; always a subset of mLookup.
     */
    private final ObjectIntMap<String> mNewLookup;

    /**
     * Maps each predicate IRI to its id, using the same 1-based scheme as mLookup.
     */
    private final ObjectLongMap<IRI> mPredicateLookup;

    /**
     * Predicate ids issued but not yet written in a predicate dictionary packet.
     */
    private final ObjectLongMap<IRI> mNewPredicateLookup;

    /**
     * Stream id stamped on dictionary packets; it is the same id given to the packet factory for
     * statement packets.
     */
    private final Core.UID mId;

	/**
	 * The statement written last. While it is null, the next statement writes its subject and
	 * object in full.
	 */
	private Statement mLastStatement = null;

    private long mLastPredicateId = -1L;

	public ProtobufQNPRDFWriter(final OutputStream theOutputStream) {
        // Creates a writer whose stream id is a fresh UID from Cores.uid().
        this(theOutputStream, Cores.uid());
	}

    public ProtobufQNPRDFWriter(final OutputStream theOutputStream, final Core.UID theId) {
        // The packet factory uses type 63 for statement packets, the type ProtobufQNPRDFReader
        // treats as a graph.
        super(new OutputStreamProtobufWriter(theOutputStream), BARC.QNPGraph.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, 63, 63, null));

        mId = theId;

        mLookup = new ObjectIntHashMap<String>();
        mNewLookup = new ObjectIntHashMap<String>();

        mPredicateLookup = new ObjectLongHashMap<IRI>();
        mNewPredicateLookup = new ObjectLongHashMap<IRI>();
    }

	@Override
	public <T> RDFWriter set(final RioSetting<T> setting, final T value) {
		return this;
	}

	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.QNP;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
	}

	@Override
	public void endRDF() throws RDFHandlerException {
        try {
            finish();
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }
	}

	@Override
	public void handleNamespace(final String prefix, final String uri) throws RDFHandlerException {
	}

	@Override
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		final BARC.QNPStatement.Builder stmt = BARC.QNPStatement.newBuilder();
		// A change to a different non-null context clears the previous statement, so subject and
		// object are written in full. For example, (s, p, o, g1) followed by (s, p, o, g2) writes
		// all of the second statement's fields. A statement with a null context does not reset it.
		if (mLastStatement != null && theStatement.getContext() != null && !theStatement.getContext().equals(mLastStatement.getContext())) {
			mLastStatement = null;
		}
		if (mLastStatement == null || !mLastStatement.getSubject().equals(theStatement.getSubject())) {
			stmt.setExtension(BARC.subject, toValue(theStatement.getSubject(), mLookup, mNewLookup));
		}

        // For primitive values hppc returns 0 when the key is absent, and 0 is never issued as an
        // id. Ids are size + 1, so the first distinct predicate gets 1 and the second gets 2.
        long id = mPredicateLookup.get(theStatement.getPredicate());
        if (id == 0) {
            id = mPredicateLookup.size() + 1;
            mPredicateLookup.put(theStatement.getPredicate(), id);
            mNewPredicateLookup.put(theStatement.getPredicate(), id);
        }

		// When this extension is set, the reader takes the predicate from this id instead of from
		// the previous statement.
		if (mLastPredicateId != id) {
			stmt.setExtension(BARC.predicate, id);
		}

		if (mLastStatement == null || !mLastStatement.getObject().equals(theStatement.getObject())) {
			stmt.setExtension(BARC.object, toValue(theStatement.getObject(), mLookup, mNewLookup));
		}

		// Context is written every time it is non-null, because the reader does not inherit
		// context from the previous statement.
		if (theStatement.getContext() != null) {
			stmt.setExtension(BARC.context, toValue(theStatement.getContext(), mLookup, mNewLookup));
		}

        try {
            // The statement goes to the base class, which groups statements into packets.
            write(stmt.build());
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }
		// Recorded only after write succeeds, so a failed write leaves the previous reference
		// unchanged.
		mLastStatement = theStatement;
	}

    @Override
    protected void prePacketWrite() throws IOException {
        super.prePacketWrite();

        final PredicateDictionary aPredicateDictionary = mNewPredicateLookup.isEmpty() ? null : buildPredicateDictionary(mNewPredicateLookup);
        final Dictionary aDictionary = mNewLookup.isEmpty() ? null : buildDictionary(mNewLookup);

        if (aDictionary != null) {
            writeImmediately(PacketUtils.streamPacket(mId, RDFTypes.Dictionary.value(), RDFTypes.Dictionary.value(), null, aDictionary));
        }

        if (aPredicateDictionary != null) {
            writeImmediately(PacketUtils.streamPacket(mId, 61, 61, null, aPredicateDictionary));
        }

        // Clearing both maps makes sure each id is sent in one dictionary packet only.
        mNewLookup.clear();
        mNewPredicateLookup.clear();
    }

    @Override
	public void handleComment(final String comment) throws RDFHandlerException {
	}

    /**
     * Turns the token-to-id map around into id-to-string entries, which the reader loads into its
     * id-keyed map.
     */
    private Dictionary buildDictionary(final ObjectIntMap<String> theMap) {
        final Dictionary.Builder aBuilder = Dictionary.newBuilder();

        final Iterator<ObjectIntCursor<String>> aIter = theMap.iterator();

        while (aIter.hasNext()) {
            final ObjectIntCursor<String> aEntry = aIter.next();
            aBuilder.addMappings(Core.IntStringMapEntry.newBuilder()
                                                       .setKey(aEntry.value)
                                                       .setValue(aEntry.key)
                                                       .build());
        }

        return aBuilder.build();
    }

    /**
     * Each predicate IRI is stored as a compressed value whose namespace id comes from the shared
     * lookup. Any namespace seen for the first time is added to mNewLookup as a side effect.
     */
    private PredicateDictionary buildPredicateDictionary(final ObjectLongMap<IRI> theDict) {
        final PredicateDictionary.Builder aBuilder = PredicateDictionary.newBuilder();

        final Iterator<ObjectLongCursor<IRI>> aIter = theDict.iterator();

        while (aIter.hasNext()) {
            final ObjectLongCursor<IRI> aEntry = aIter.next();
            aBuilder.addEntries(PredicateEntry.newBuilder()
                                              .setId(aEntry.value)
                                              .setValue(toValue(aEntry.key, mLookup, mNewLookup))
                                              .build());
        }

        return aBuilder.build();
    }


	/**
	 * Converts a value into a typed CompressedValue. Null becomes the shared null constant. An IRI
	 * becomes a namespace id plus local name. A blank node keeps its string value. A language
	 * literal stores its tag as an id. A literal with a datatype stores the datatype namespace id,
	 * local name and label. Any other literal is stored untyped. Any other kind of Value throws
	 * IllegalArgumentException. Ids are added to whichever maps the caller passes in.
	 */
	public static CompressedValue toValue(final Value theValue, final ObjectIntMap<String> theLookup, final ObjectIntMap<String> theNewLookup) {
		if (theValue == null) {
			return Converters.ToSNARL.CVALUE_NULL;
		}

		if (theValue instanceof IRI) {
			final IRI aURI = (IRI) theValue;

			int id = getOrCreateId(aURI.getNamespace(), theLookup, theNewLookup);
			return CompressedValue.newBuilder()
			                      .setType(CValueType.QNAME)
			                      .setValue(ByteString.copyFrom(QName.newBuilder()
			                                                         .setNsid(id)
			                                                         .setName(aURI.getLocalName())
			                                                         .build()
			                                                         .toByteArray()))
			                      .build();
	    }
	    else if (theValue instanceof BNode) {
	    	return CompressedValue.newBuilder()
	                              .setType(CValueType.BNODE)
	                              .setValue(ByteString.copyFrom(BNodeOrLiteral.newBuilder()
	                                                                          .setValue(theValue.stringValue())
	                                                                          .build()
	                                                                          .toByteArray()))
	                              .build();
		}
	    else if (theValue instanceof Literal) {
	    	final Literal aLit = (Literal) theValue;

			if (Literals.isLanguageLiteral(aLit)) {
				return CompressedValue.newBuilder()
				                      .setType(CValueType.LANG_LITERAL)
				                      .setValue(ByteString.copyFrom(LangLiteral.newBuilder()
				                                                               .setLang(getOrCreateId(aLit.getLanguage().get(), theLookup, theNewLookup))
				                                                               .setValue(aLit.getLabel())
				                                                               .build().toByteArray()))
				                      .build();
			}
			else if (aLit.getDatatype() != null) {
				return CompressedValue.newBuilder()
				                      .setType(CValueType.TYPED_LITERAL)
				                      .setValue(ByteString.copyFrom(TypedLiteral.newBuilder()
				                                                                .setNsid(getOrCreateId(aLit.getDatatype().getNamespace(), theLookup, theNewLookup))
				                                                                .setName(aLit.getDatatype().getLocalName())
				                                                                .setValue(aLit.getLabel())
				                                                                .build()
				                                                                .toByteArray()))
				                      .build();
			}
			else {
				return CompressedValue.newBuilder()
				                      .setType(CValueType.UNTYPED_LITERAL)
				                      .setValue(ByteString.copyFrom(BNodeOrLiteral.newBuilder()
				                                                                  .setValue(theValue.stringValue())
				                                                                  .build().toByteArray()))
				                      .build();
			}
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the token's existing id, or issues size + 1 and records it in both maps. For
	 * example, with two entries a new token gets 3. Ids stay dense and start at 1, which keeps 0
	 * free to mean "absent".
	 */
	private static int getOrCreateId(final String theToken, final ObjectIntMap<String> theLookup, final ObjectIntMap<String> theNewLookup) {
		int id = theLookup.get(theToken);

		if (id == 0) {
			id = theLookup.size() + 1;
            theLookup.put(theToken, id);
            theNewLookup.put(theToken, id);
		}

		return id;
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		// No settings are supported; set ignores any setting it is given.
		return Collections.emptySet();
	}

	@Override
	public RDFWriter setWriterConfig(final WriterConfig config) {
		return this;
	}

	@Override
	public WriterConfig getWriterConfig() {
		// A fresh default configuration is returned on each call; setWriterConfig does not store
		// anything.
		return new WriterConfig();
	}
}
