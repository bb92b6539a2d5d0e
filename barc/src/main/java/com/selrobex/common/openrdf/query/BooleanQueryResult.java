package com.selrobex.common.openrdf.query;

import org.openrdf.query.QueryResult;

/**
 * The result of a boolean query: a single value.
 */
public interface BooleanQueryResult extends QueryResult<Boolean> {
}
