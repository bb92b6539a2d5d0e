package com.selrobex.barc;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.rdf.impl.RDFFileReference;
import org.openrdf.model.impl.SimpleValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.util.Literals;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.rio.RDFFormat;

/**
 * Functions for converting between the wire protocol objects and models
 */
public final class Converters {

	/**
	 * No instances
	 */
    private Converters() {
        throw new AssertionError();
    }

	/**
	 * Definitions for common XML Schema datatypes. Normally, a datatype is included in the string sent back to the
	 * client.  However, if we encounter a common type, we represent it with a standard code.
	 */
	private static final BiMap<IRI, String> COMMON_DATATYPES = ImmutableBiMap.<IRI, String>builder()
			.put(XMLSchema.STRING, "0")
			.put(XMLSchema.BOOLEAN, "1")
			.put(XMLSchema.DECIMAL, "2")
			.put(XMLSchema.DOUBLE, "3")
			.put(XMLSchema.INT, "4")
			.put(XMLSchema.INTEGER, "5")
			.put(XMLSchema.FLOAT, "6")
			.put(XMLSchema.TIME, "7")
			.put(XMLSchema.DATETIME, "8")
			.put(XMLSchema.LONG, "9")
			.put(XMLSchema.SHORT, "10")
			.build();

	/**
	 * Functions for converting to SNARL
	 */
	public static final Converters.ToSNARL ToSNARL = new Converters.ToSNARL();

    /**
     * Functions for converting to Sesame objects
     */
    public static final Converters.ToSesame ToSesame = new Converters.ToSesame(SimpleValueFactory.getInstance());

    /**
     * Functions for converting to SNARL objects
     */
    public static final class ToSNARL {

		/**
		 * No instances
		 */
		private ToSNARL() {
		}

		public static final BARC.Value VALUE_NULL = BARC.Value.newBuilder().setType(BARC.Value.ValueType.NULL).setValue("").build();

		public static final BARC.Resource RESOURCE_NULL = BARC.Resource.newBuilder().setType(BARC.Resource.ResourceType.NULL).setValue("").build();

		public static final BARC.CompressedValue CVALUE_NULL = BARC.CompressedValue.newBuilder().setType(BARC.CValueType.NULL).setValue(ByteString.EMPTY).build();

		/**
		 * Returns a function that converts the Sesame statement into a Wire Protocol statement
		 *
		 * @return the function
		 */
		public Function<Statement, BARC.Statement> toStatementFunction() {
			return this::toStatement;
		}

		/**
		 * Converts the value into a wire protocol value
		 *
		 * @param theValue
		 *         the value
		 * @return the protobuf value
		 */
		public BARC.Value toValue(final Value theValue) {
			// Returns null rather than a NULL-typed value, so callers setting a message field with
			// this must not pass a null value.
			if (theValue == null) {
				return null;
			}

			BARC.Value.Builder aBuilder = BARC.Value.newBuilder();
			aBuilder.setValue(theValue.stringValue());

			if (theValue instanceof IRI) {
				aBuilder.setType(BARC.Value.ValueType.URI);
			}
			else if (theValue instanceof BNode) {
				aBuilder.setType(BARC.Value.ValueType.BNODE);
			}
			else if (theValue instanceof Literal) {
				aBuilder.setType(BARC.Value.ValueType.LITERAL);

				Literal aLit = (Literal) theValue;
				// Language literals send only the language tag and no datatype, so the reader
				// rebuilds them from the lang field alone.
				if (Literals.isLanguageLiteral(aLit)) {
					aBuilder.setLang(aLit.getLanguage().get());
				}
				else if (aLit.getDatatype() != null) {
					// optimize for the popular types
					String aShortForm = COMMON_DATATYPES.get(aLit.getDatatype());

					if (aShortForm == null) {
						aBuilder.setDatatype(aLit.getDatatype().stringValue());
					}
					else {
						aBuilder.setDatatype(aShortForm);
					}
				}
			}

			return aBuilder.build();
		}

		/**
		 * Converts the List of Sesame model binding sets into a List of protobufs
		 *
		 * @param theBindings
		 *         the value
		 * @return the protobuf binding sets
		 */
		public List<BARC.BindingSet> toBindingSets(final List<BindingSet> theBindings) {
			if (theBindings == null) {
				return Collections.emptyList();
			}

			final List<BARC.BindingSet> aBindings = Lists.newArrayListWithExpectedSize(theBindings.size());

			theBindings.stream()
					.forEach(aBindingSet -> aBindings.add(toBindingSet(aBindingSet)));

			return aBindings;
		}

		/**
		 * Converts the List of Sesame model binding sets into a List of protobufs
		 *
		 * @param theBindings
		 *         the value
		 * @return the protobuf binding sets
		 */
		public List<BARC.BindingSet> toBindingSets(final Iterator<BindingSet> theBindings) {
			if (theBindings == null) {
				return Collections.emptyList();
			}

			final List<BARC.BindingSet> aBindings = Lists.newArrayList();

			theBindings.forEachRemaining(theBindingSet -> aBindings.add(toBindingSet(theBindingSet)));

			return aBindings;
		}

		/**
		 * To binding set.
		 *
		 * @param theBindingSet
		 * 		the the binding set
		 *
		 * @return the bindingSet
		 */
		public BARC.BindingSet toBindingSet(final Map<String, ? extends Value> theBindingSet) {
			if (theBindingSet == null) {
				return BARC.BindingSet.getDefaultInstance();
			}

			List<BARC.Binding> aBindings = Lists.newArrayListWithExpectedSize(theBindingSet.size());

			for (Map.Entry<String, ? extends Value> aEntry : theBindingSet.entrySet()) {
				aBindings.add(BARC.Binding.newBuilder()
									   .setVariable(aEntry.getKey())
									   .setValue(toValue(aEntry.getValue()))
									   .build());
			}

			return BARC.BindingSet.newBuilder().addAllBindings(aBindings).build();
		}

		/**
		 * To binding set.
		 *
		 * @param theBindingSet
		 * 		the the binding set
		 *
		 * @return the bindingSet
		 */
		public BARC.BindingSet toBindingSet(final BindingSet theBindingSet) {
			Preconditions.checkNotNull(theBindingSet);
			List<BARC.Binding> aBindings = Lists.newArrayListWithExpectedSize(theBindingSet.size());

			for (String aKey : theBindingSet.getBindingNames()) {
				// an unbound variable is sent as VALUE_NULL
				aBindings.add(BARC.Binding.newBuilder()
									   .setVariable(aKey)
									   .setValue(theBindingSet.getValue(aKey) != null ? toValue(theBindingSet.getValue(aKey)) : VALUE_NULL)
									   .build());
			}

			return BARC.BindingSet.newBuilder().addAllBindings(aBindings).build();
		}

		/**
		 * Converts the resource to the protobuf version
		 *
		 * @param theResource
		 *         the resource
		 * @return the protobuf version
		 */
		public BARC.Resource toResource(final Resource theResource) {
			// A null resource becomes the NULL sentinel, which ToSesame.toResource turns back into
			// null.
			if (theResource == null) {
				return RESOURCE_NULL;
			}

			return BARC.Resource.newBuilder()
								.setValue(theResource.stringValue())
								.setType(theResource instanceof BNode ? BARC.Resource.ResourceType.BNODE : BARC.Resource.ResourceType.URI)
								.build();
		}

		/**
		 * Converts the value to the protobuf version, using the lookup as a dictionary (and the lookup contains the
		 * strings)
		 *
		 * @param theValue
		 *         the value
		 * @param theLookup
		 *         the lookup
		 * @return the protobuf version
		 */
		public BARC.CompressedValue toValue(final Value theValue, final Map<String, Integer> theLookup) {
			if (theValue == null) {
				return CVALUE_NULL;
			}
			else if (theValue instanceof IRI) {
				IRI aURI = (IRI) theValue;

				// Only the namespace goes through the dictionary; the local name travels inline,
				// so IRIs sharing a namespace cost one dictionary entry between them.
				Integer id = getOrCreateId(aURI.getNamespace(), theLookup);

				return BARC.CompressedValue.newBuilder()
										   .setType(BARC.CValueType.QNAME)
										   .setValue(ByteString.copyFrom(BARC.QName.newBuilder()
																				   .setNsid(id)
																				   .setName(aURI.getLocalName())
																				   .build()
																				   .toByteArray()))
										   .build();
			}
			else if (theValue instanceof BNode) {
				return BARC.CompressedValue.newBuilder()
										   .setType(BARC.CValueType.BNODE)
										   .setValue(ByteString.copyFrom(BARC.BNodeOrLiteral.newBuilder()
																					 .setValue(theValue.stringValue())
																					 .build()
																					 .toByteArray()))
										   .build();
			}
			else if (theValue instanceof Literal) {
				Literal aLit = (Literal) theValue;
				if (Literals.isLanguageLiteral(aLit)) {
					return BARC.CompressedValue.newBuilder()
											   .setType(BARC.CValueType.LANG_LITERAL)
											   .setValue(ByteString.copyFrom(BARC.LangLiteral.newBuilder()
																							 .setLang(getOrCreateId(aLit.getLanguage().get(),
																													theLookup))
																							 .setValue(aLit.getLabel())
																							 .build()
																							 .toByteArray()))
											   .build();
				}
				else if (aLit.getDatatype() != null) {
					return BARC.CompressedValue.newBuilder()
											   .setType(BARC.CValueType.TYPED_LITERAL)
											   .setValue(ByteString.copyFrom(BARC.TypedLiteral.newBuilder()
																							  .setNsid(getOrCreateId(aLit.getDatatype()
																															 .getNamespace(),
																													 theLookup))
																							  .setName(aLit.getDatatype()
																										   .getLocalName())
																							  .setValue(aLit.getLabel())
																							  .build()
																							  .toByteArray()))
											   .build();
				}
				else {
					return BARC.CompressedValue.newBuilder()
											   .setType(BARC.CValueType.UNTYPED_LITERAL)
											   .setValue(ByteString.copyFrom(BARC.BNodeOrLiteral.newBuilder()
																						 .setValue(theValue.stringValue())
																						 .build()
																						 .toByteArray()))
											   .build();
				}
			}
			else {
				// Only IRIs, blank nodes and literals are supported; any other Value
				// implementation is rejected.
				throw new IllegalArgumentException();
			}
		}

		private Integer getOrCreateId(final String theToken, final Map<String, Integer> theLookup) {
			Integer id = theLookup.get(theToken);
			if (id == null) {
				// The next id is the current map size, so ids run 0, 1, 2… in first-seen order as
				// long as entries are only added here; with three tokens already present the new
				// one gets 3. Removing entries elsewhere would let a new id collide with an
				// existing one.
				id = theLookup.size();
				theLookup.put(theToken, id);
			}
			return id;
		}

		/**
		 * Converts the statements to the protobuf version.
		 *
		 * @param theStmt
		 *         the statement
		 * @param theLookup
		 *         the lookup table
		 * @return the protobuf version
		 */
		public BARC.CompressedStatement toStatement(final Statement theStmt, final Map<String, Integer> theLookup) {
			BARC.CompressedStatement.Builder aBuilder = BARC.CompressedStatement.newBuilder()
																				.setSubject(toValue(theStmt.getSubject(),
																									theLookup))
																				.setPredicate(toValue(theStmt.getPredicate(),
																									  theLookup))
																				.setObject(toValue(theStmt.getObject(),
																								   theLookup));

			// Context is optional in the message; leaving it unset marks a statement with no named
			// graph.
			if (theStmt.getContext() != null) {
				aBuilder.setContext(toValue(theStmt.getContext(), theLookup));
			}

			return aBuilder.build();
		}

		/**
		 * Converts a list or set of statements into a graph (wrapping a list of statements)
		 *
		 * @param theGraph
		 *         the graph
		 * @return the graph
		 */
		public BARC.Graph toGraph(final Iterable<Statement> theGraph) {
			BARC.Graph.Builder aBuilder = BARC.Graph.newBuilder();

			for (Statement aStmt : theGraph) {
				aBuilder.addStatements(toStatement(aStmt));
			}

			return aBuilder.build();
		}

		/**
		 * Converts a list or set of statements into a graph (wrapping a list of statements)
		 *
		 * @param theGraph
		 *         the graph
		 * @return the graph
		 */
		public BARC.Graph toGraph(final Iterator<Statement> theGraph) {
			BARC.Graph.Builder aBuilder = BARC.Graph.newBuilder();

			while (theGraph.hasNext()) {
				Statement aStmt = theGraph.next();
				aBuilder.addStatements(toStatement(aStmt));
			}

			return aBuilder.build();
		}

		/**
		 * Converts a statement into the wire protocol version
		 *
		 * @param theStatement
		 *         the statement
		 * @return the protobuf version
		 */
		public BARC.Statement toStatement(final Statement theStatement) {
			BARC.Statement.Builder aBuilder = BARC.Statement.newBuilder()
															.setSubject(toResource(theStatement.getSubject()))
															.setPredicate(theStatement.getPredicate().stringValue())
															.setObject(toValue(theStatement.getObject()));

			if (theStatement.getContext() != null) {
				aBuilder.setContext(toResource(theStatement.getContext()));
			}

			return aBuilder.build();
		}

		/**
		 * Build a dictionary for the lookup table
		 *
		 * @param theMap
		 *         the map
		 * @return the protobuf version
		 */
		public BARC.Dictionary buildDictionary(final Map<Integer, String> theMap) {
			BARC.Dictionary.Builder aBuilder = BARC.Dictionary.newBuilder();

			for (Map.Entry<Integer, String> aEntry : theMap.entrySet()) {
				aBuilder.addMappings(Core.IntStringMapEntry.newBuilder()
														   .setKey(aEntry.getKey())
														   .setValue(aEntry.getValue())
														   .build());
			}

			return aBuilder.build();
		}

		public BARC.RDFFileReference toFileReference(final RDFFileReference theRef) {
			if (theRef == null) {
				return null;
			}

			RDFFormat aFormat = theRef.getFormat();

			BARC.RDFFileReference.Builder aBuilder = BARC.RDFFileReference.newBuilder()
					.setName(theRef.get().getPath())
					.setFormat(aFormat == null ? "" : aFormat.getDefaultMIMEType())
					.setContext(toResource(theRef.getContext()));

			// Compression is only written when the format carries one, so the field's absence
			// means uncompressed.
			if (RDFCompressedFormat.getCompression(aFormat) != RDFCompressedFormat.NO_COMPRESSION) {
				aBuilder.setCompression(RDFCompressedFormat.getCompression(aFormat).name());
			}

			return aBuilder.build();
		}
	}

    /**
     * Converters from Snarl classes to Sesame classes
     */
    public static final class ToSesame {

		private final ValueFactory VF;

		public ToSesame(final ValueFactory theVF) {
			VF = theVF;
		}

		/**
		 * Converts the protobuf graph to a graph
		 *
		 * @param theGraph
		 *         the incoming message
		 * @param theLookup
		 *         the lookup table
		 * @return the graph
		 */
		public Model toGraph(final BARC.CompressedGraph theGraph, final Map<Integer, String> theLookup) throws InvalidProtocolBufferException {
			Model aGraph = Models2.newModel();

			for (BARC.CompressedStatement aStmt : theGraph.getStatementsList()) {
				aGraph.add(toStatement(aStmt, theLookup));
			}

			return aGraph;
		}

		/**
		 * Converts the protobuf resource into a resource
		 *
		 * @param theResource
		 *         the resource
		 * @return the resource
		 */
		public Resource toResource(final BARC.Resource theResource) {
			if (theResource == null) {
				return null;
			}

			switch (theResource.getType()) {
				case URI:
					return VF.createIRI(theResource.getValue());
				case BNODE:
					return VF.createBNode(theResource.getValue());
				case NULL:
					return null;
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * Converts the protobuf value to a value
		 *
		 * @param theValue
		 *         the value
		 * @return the value
		 */
		public Value toValue(final BARC.Value theValue) {
			if (theValue == null) {
				return null;
			}

			switch (theValue.getType()) {
				case URI:
					return VF.createIRI(theValue.getValue());
				case BNODE:
					return VF.createBNode(theValue.getValue());
				case LITERAL:
					if (theValue.hasLang()) {
						return VF.createLiteral(theValue.getValue(), theValue.getLang());
					}
					else if (theValue.hasDatatype()) {
						String aDatatypeStr = theValue.getDatatype();
						// A datatype string equal to one of the short codes is decoded as that
						// common type, so a full datatype IRI must never be sent in a form that
						// matches a code such as "3".
						IRI aDatatype = COMMON_DATATYPES.inverse().get(aDatatypeStr);
						if (aDatatype == null) {
							aDatatype = VF.createIRI(aDatatypeStr);
						}
						return VF.createLiteral(theValue.getValue(), aDatatype);
					}
					else {
						return VF.createLiteral(theValue.getValue());
					}

				case NULL:
					return null;
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * Converts the wire protocol statement into a Sesame statement.
		 *
		 * @param theStatement
		 *         the wire protocol statement
		 * @return the statement
		 */
		public Statement toStatement(final BARC.Statement theStatement) {
			return theStatement.hasContext() ? VF.createStatement(toResource(theStatement.getSubject()),
																   VF.createIRI(theStatement.getPredicate()),
																   toValue(theStatement.getObject()),
																   toResource(theStatement.getContext())) : VF.createStatement(
					toResource(theStatement.getSubject()),
					VF.createIRI(theStatement.getPredicate()),
					toValue(theStatement.getObject()));
		}

		/**
		 * Returns a function that converts the wire protocol statement into a Sesame statement.
		 *
		 * @param theLookup
		 *         the lookup table
		 * @return the function
		 */
		public Function<BARC.CompressedStatement, Statement> toStatementFunction(final Map<Integer, String> theLookup) {
			return theStmt -> {
				try {
					// The checked parse exception cannot escape a Function, so it is rethrown
					// unchecked with the cause kept.
					return toStatement(theStmt, theLookup);
				}
				catch (InvalidProtocolBufferException e) {
					throw new RuntimeException(e);
				}
			};
		}

		/**
		 * Returns a function that converts the wire protocol binding set into a sesame binding set
		 *
		 * @param theVars
		 *         the variable names
		 * @return the function
		 */
		public Function<BARC.LiteBindingSet, BindingSet> toBindingSetFunction(final List<String> theVars) {
			return theBindingSet -> toBindingSet(theVars, theBindingSet);
		}

		/**
		 * Converts the protobuf binding sets into Sesame binding sets
		 *
		 * @param theBindings
		 *         the binding
		 * @return the binding sets
		 */
		public List<BindingSet> toBindingSets(final List<BARC.BindingSet> theBindings) {
			if (theBindings == null) {
				return Collections.emptyList();
			}

			final List<BindingSet> aBindings = Lists.newArrayListWithExpectedSize(theBindings.size());

			for (BARC.BindingSet aBindingSet : theBindings) {
				aBindings.add(toBindingSet(aBindingSet));
			}

			return aBindings;
		}

		/**
		 * Returns a function that converts the compressed wire protocol binding set into a Sesame binding set, using
		 * the given lookup table.
		 *
		 * @param theVars
		 *         the variable names
		 * @param theLookup
		 *         the lookup table
		 * @return the function
		 */
		public Function<BARC.CompressedBindingSet, BindingSet> toBindingSetFunction(final List<String> theVars,
																					 final Map<Integer, String> theLookup) {
			return theBindingSet -> {
				try {
					return toBindingSet(theVars, theLookup, theBindingSet);
				}
				catch (InvalidProtocolBufferException e) {
					throw new RuntimeException(e);
				}
			};
		}

		/**
		 * Converts the wire protocol binding set into a sesame binding set
		 *
		 * @param theVars
		 *         the variable names
		 * @param theBindings
		 *         the wp binding set
		 * @return the binding set
		 */
		public BindingSet toBindingSet(final List<String> theVars, final BARC.LiteBindingSet theBindings) {
			MapBindingSet aBinding = new MapBindingSet();

			// Bindings are positional: entry i belongs to variable i, so the message must carry at
			// least as many bindings as there are variables or getBindings throws.
			for (int i = 0; i < theVars.size(); i++) {
				String aVar = theVars.get(i);

				Value aValue = toValue(theBindings.getBindings(i));
				// NULL values decode to null and are left unbound instead of being added to the
				// binding set.
				if (aValue != null) {
					aBinding.addBinding(aVar, aValue);
				}
			}

			return aBinding;
		}

		/**
		 * Converts the wire protocol binding set into a sesame binding set
		 *
		 * @param theBindingSet
		 *         the wp binding set
		 * @return the binding set
		 */
		public BindingSet toBindingSet(final BARC.BindingSet theBindingSet) {
			MapBindingSet aBindingSet = new MapBindingSet();

			for (BARC.Binding aBinding : theBindingSet.getBindingsList()) {
				Value aValue = toValue(aBinding.getValue());
				if (aValue != null) {
					aBindingSet.addBinding(aBinding.getVariable(), aValue);
				}
			}

			return aBindingSet;
		}

		/**
		 * Converts the protobuf statement into the Sesame statement, using the given lookup table.
		 *
		 * @param theStatement
		 *         the protobuf statement
		 * @param theLookup
		 *         the lookup table
		 * @return the statement
		 */
		public Statement toStatement(final BARC.CompressedStatement theStatement,
									  final Map<Integer, String> theLookup) throws InvalidProtocolBufferException {
            // Casts assume the sender encoded the subject as an IRI or blank node and the
            // predicate as an IRI; anything else throws ClassCastException.
            return VF.createStatement((Resource) toValue(theStatement.getSubject(), theLookup),
                                            (IRI) toValue(theStatement.getPredicate(), theLookup),
                                            toValue(theStatement.getObject(), theLookup),
                                            theStatement.hasContext() ? (Resource) toValue(theStatement.getContext(),
                                                                                           theLookup) : null);

		}

		/**
		 * Converts the protobuf statement into the Sesame statement, using the given lookup table.
		 *
		 * @param theStatement
		 *         the protobuf statement
		 * @param theLookup
		 *         the lookup table
		 * @return the statement
		 */
		public Statement toStatement(final BARC.CompressedStatement theStatement,
									  final IntObjectMap<String> theLookup) throws InvalidProtocolBufferException {
            return VF.createStatement((Resource) toValue(theStatement.getSubject(), theLookup), (IRI) toValue(theStatement.getPredicate(), theLookup),
                                            toValue(theStatement.getObject(), theLookup),
                                            theStatement.hasContext() ? (Resource) toValue(theStatement.getContext(), theLookup) : null);

		}

		/**
		 * Convert the protobuf graph into a sesame graph
		 *
		 * @param theGraph
		 *         the graph
		 * @return the sesame graph
		 */
		public Model toGraph(final BARC.Graph theGraph) {
			if (theGraph == null) {
				return Models2.newModel();
			}

			Model aGraph = Models2.newModel();

			for (BARC.Statement aStmt : theGraph.getStatementsList()) {
				aGraph.add(toStatement(aStmt));
			}

			return aGraph;
		}

		/**
		 * Converts the wire protocol value into a Sesame value and uses the lookup table for compressed string values
		 *
		 * @param theValue
		 *         the wire protocol value
		 * @param theLookup
		 *         the lookup table
		 * @return the value
		 */
		public Value toValue(final BARC.CompressedValue theValue, final Map<Integer, String> theLookup) throws InvalidProtocolBufferException {
			byte[] aValue = theValue.getValue().toByteArray();

			switch (theValue.getType()) {
				case QNAME:
					BARC.QName aQName = BARC.QName.parseFrom(aValue);

					// A nsid missing from the lookup yields a null namespace passed to createIRI;
					// the dictionary must hold every id the sender assigned.
					return VF.createIRI(theLookup.get(aQName.getNsid()), aQName.getName());
				case BNODE:
					return VF.createBNode(BARC.BNodeOrLiteral.parseFrom(aValue).getValue());
				case UNTYPED_LITERAL:
					return VF.createLiteral(BARC.BNodeOrLiteral.parseFrom(aValue).getValue());
				case LANG_LITERAL:
					BARC.LangLiteral aLit = BARC.LangLiteral.parseFrom(aValue);

					return VF.createLiteral(aLit.getValue(), theLookup.get(aLit.getLang()));
				case TYPED_LITERAL:
					BARC.TypedLiteral aTypedLit = BARC.TypedLiteral.parseFrom(aValue);

					return VF.createLiteral(aTypedLit.getValue(),
											 VF.createIRI(theLookup.get(aTypedLit.getNsid()), aTypedLit.getName()));
				case NULL:
					return null;
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * Converts the wire protocol value into a Sesame value and uses the lookup table for compressed string values
		 *
		 * @param theValue
		 *         the wire protocol value
		 * @param theLookup
		 *         the lookup table
		 * @return the value
		 */
		public Value toValue(final BARC.CompressedValue theValue, final IntObjectMap<String> theLookup) throws InvalidProtocolBufferException {
			byte[] aValue = theValue.getValue().toByteArray();

			switch (theValue.getType()) {
				case QNAME:
					BARC.QName aQName = BARC.QName.parseFrom(aValue);

					return VF.createIRI(theLookup.get(aQName.getNsid()), aQName.getName());
				case BNODE:
					return VF.createBNode(BARC.BNodeOrLiteral.parseFrom(aValue).getValue());
				case UNTYPED_LITERAL:
					return VF.createLiteral(BARC.BNodeOrLiteral.parseFrom(aValue).getValue());
				case LANG_LITERAL:
					BARC.LangLiteral aLit = BARC.LangLiteral.parseFrom(aValue);

					return VF.createLiteral(aLit.getValue(), theLookup.get(aLit.getLang()));
				case TYPED_LITERAL:
					BARC.TypedLiteral aTypedLit = BARC.TypedLiteral.parseFrom(aValue);

					return VF.createLiteral(aTypedLit.getValue(),
											 VF.createIRI(theLookup.get(aTypedLit.getNsid()), aTypedLit.getName()));
				case NULL:
					return null;
				default:
					throw new IllegalArgumentException();
			}
		}


		/**
		 * Converts the wire protocol binding set into a sesame binding set
		 *
		 * @param theVars
		 *         the variable names
		 * @param theLookup
		 *         the lookup table
		 * @param theBindings
		 *         the wp binding set
		 * @return the binding set
		 */
		public BindingSet toBindingSet(final List<String> theVars, final Map<Integer, String> theLookup, final BARC.CompressedBindingSet theBindings)
				throws InvalidProtocolBufferException {
			MapBindingSet aBinding = new MapBindingSet();

			// Same positional rule as the lite form: binding i pairs with variable i, and NULL
			// values are dropped.
			for (int i = 0; i < theVars.size(); i++) {
				String aVar = theVars.get(i);

				Value aValue = toValue(theBindings.getBindings(i), theLookup);
				if (aValue != null) {
					aBinding.addBinding(aVar, aValue);
				}
			}

			return aBinding;
		}

		/**
		 * Returns a function that converts the wire protocol statement into a sesame statement.
		 *
		 * @return the function
		 */
		public Function<BARC.Statement, Statement> toStatementFunction() {
			return this::toStatement;
		}

		public final List<IRI> toURIs(final List<String> theURIs, final IRI theDefaultURI) {
			if (theURIs == null) {
				// A null list yields a one-element mutable list with the default IRI; an empty
				// list yields an empty list, not the default.
				return Lists.newArrayList(theDefaultURI);
			}

			return theURIs.stream().map(Values::iri).collect(Collectors.toList());
		}

	}

}
