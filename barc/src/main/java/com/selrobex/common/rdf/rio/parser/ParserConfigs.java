package com.selrobex.common.rdf.rio.parser;

import com.selrobex.common.base.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.BasicParserSettings;

/**
 * Utility methods for creating {@link ParserConfig}s.
 */
public final class ParserConfigs {

	/**
	 * The basic parser settings by their keys
	 */
	private static final ImmutableMap<String, RioSetting<?>> SETTINGS = Maps.uniqueIndex(ImmutableList.<RioSetting<?>>of(
			BasicParserSettings.VERIFY_DATATYPE_VALUES,
			BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES,
			BasicParserSettings.NORMALIZE_DATATYPE_VALUES,
			BasicParserSettings.DATATYPE_HANDLERS,
			BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES,
			BasicParserSettings.VERIFY_LANGUAGE_TAGS,
			BasicParserSettings.NORMALIZE_LANGUAGE_TAGS,
			BasicParserSettings.LANGUAGE_HANDLERS,
			BasicParserSettings.VERIFY_RELATIVE_URIS,
			BasicParserSettings.VERIFY_URI_SYNTAX,
			BasicParserSettings.PRESERVE_BNODE_IDS,
			BasicParserSettings.LARGE_LITERALS_HANDLING,
			BasicParserSettings.LARGE_LITERALS_LIMIT,
			BasicParserSettings.NAMESPACES), RioSetting::getKey);

	/**
	 * No instances
	 */
	private ParserConfigs() {
		throw new AssertionError();
	}

	/**
	 * Creates a parser config from the options named by the keys of the {@link BasicParserSettings}; other
	 * options are ignored.
	 *
	 * @param theOptions the options
	 * @return the parser config
	 */
	@SuppressWarnings("unchecked")
	public static ParserConfig create(final Map<Option<?>, Object> theOptions) {
		final ParserConfig aConfig = new ParserConfig();

		for (Map.Entry<Option<?>, Object> aEntry : theOptions.entrySet()) {
			// An option matches a setting when its name equals the setting's key. Other options
			// find no setting and are skipped.
			final RioSetting<?> aSetting = SETTINGS.get(aEntry.getKey().name());
			// A value that is null, or that convert cannot turn into the setting's type, leaves
			// the setting at its default.
			final Object aValue = aSetting == null ? null : convert(aSetting, aEntry.getValue());

			if (aValue != null) {
				// The cast is unchecked. A non-string value reaches the config as it is, whatever
				// the setting's type.
				aConfig.set((RioSetting<Object>) aSetting, aValue);
			}
		}

		return aConfig;
	}

	/**
	 * A string value, as a decoded context carries it, is converted to the type of the setting; null when it has no
	 * string form.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(final RioSetting<?> theSetting, final Object theValue) {
		final Object aDefault = theSetting.getDefaultValue();

		// Only strings are converted. Any other value is assumed to already have the setting's
		// type.
		if (!(theValue instanceof String)) {
			return theValue;
		}
		else if (aDefault instanceof Boolean) {
			// Only "true", in any case, gives true. For example, "yes" and "1" both give false.
			return Boolean.valueOf((String) theValue);
		}
		else if (aDefault instanceof Long) {
			// Throws NumberFormatException for text that is not a decimal long.
			return Long.valueOf((String) theValue);
		}
		else if (aDefault instanceof Enum) {
			// getDeclaringClass still finds the enum type when the default is a constant with its
			// own body. The name must match exactly.
			return Enum.valueOf(((Enum) aDefault).getDeclaringClass(), (String) theValue);
		}
		else {
			// A default of any other type, or a null default, gives the string nothing to convert
			// to.
			return null;
		}
	}
}
