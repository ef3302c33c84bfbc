package com.evrovan.wisdsugg.tools;

public class QueryNormalizer {
	
	public  static final String SPACE_PATTERN = "[#/)(=_\\]|\\[>\\\\<\\{\\}、？\"“”\\*:：;；,，~`!\\?]";
	public  static final String SYMBOL_AS_SPACE_PATTERN = "[》\\+\\-%《]";
	
	/**
	 * Returns "" for null or empty input. Otherwise the query is lower-cased and made half-width,
	 * listed symbols and tabs become spaces, and spaces collapse: "A,,B" gives "a b".
	 */
	public  static String normalizeQuery(String oriQuery) {
		if (oriQuery == null || oriQuery.length() < 1) {
			return "";
		} else {
			String query = oriQuery.toLowerCase();

			query = SbcDbc.ToDBC(query);
			query = query.replaceAll(SPACE_PATTERN, " ");
			
			query = query.replaceAll(SYMBOL_AS_SPACE_PATTERN, " ");
			query = query.replaceAll("\t", " ");
			query = query.replaceAll(" +", " ").trim();
			
			
			return query;
		}
	}

}
