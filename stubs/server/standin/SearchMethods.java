/*
 * Stand-in for the app's SOAP web service, written for tests and the start: the search methods,
 * GetSearchKeywordsList (the hot keywords) and GetSearchList in search mode (InfoID_ empty),
 * computed from the catalog.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Catalog.Book;
import standin.Catalog.Keyword;
import standin.SoapMethods.Reply;

final class SearchMethods {
	/** Book columns of GetSearchList list in search mode (width 17). */
	static final String[] SEARCH = { "bookid", "bookname", "author", "hit", "adddate", "briefintroduction", "filepath",
			"indeximage", "stat", "cnt", "classid", "classname", "classaid", "classaname", "publish", "publishname", "xingji" };

	/** The longest keyword GetSearchList takes. */
	static final int MAX_KEYWORD = 50;

	private SearchMethods() {
	}

	/** A positive integer parameter, or -1. */
	private static int positive(Map<String, String> p, String name) {
		String text = p.get(name) == null ? "" : p.get(name).trim();
		return text.matches("\\d{1,9}") && Integer.parseInt(text) > 0 ? Integer.parseInt(text) : -1;
	}

	/** list = keyword, count pairs, most counted first, at most PageSize_ of them. */
	static Reply getSearchKeywordsList(WebServiceStandIn server, Map<String, String> p) {
		int size = positive(p, "PageSize_");
		if (size < 0) {
			return new Reply("1", "参数错误：PageSize_ 应为正整数");
		}
		List<Keyword> keywords = new ArrayList<>(server.catalog().keywords());
		keywords.sort(Comparator.comparingLong((Keyword k) -> -Long.parseLong(k.cnt)));
		List<String> list = new ArrayList<>();
		for (Keyword k : keywords.subList(0, Math.min(size, keywords.size()))) {
			list.add(k.word);
			list.add(k.cnt);
		}
		return new Reply("0", "").list("list", list);
	}

	/**
	 * Search mode: the keyword is split on '，', ',' and spaces; a book matches when every term is
	 * part of its class name, group name or book name (letter case aside, as SQL LIKE). Ordered by
	 * bookid; page 1 holds FirstPageSize_ books, each later page PageSize_. param = {total, page
	 * size, books on this page, page number}. A keyword longer than MAX_KEYWORD is refused (code 1).
	 */
	static Reply getSearchList(WebServiceStandIn server, Map<String, String> p) {
		if (p.get("InfoID_") != null && !p.get("InfoID_").trim().isEmpty()) {
			return BookMethods.detail(server, p);
		}
		int first = positive(p, "FirstPageSize_"), size = positive(p, "PageSize_"), page = positive(p, "PageNumber_");
		if (first < 0 || size < 0 || page < 0) {
			return new Reply("1", "参数错误：FirstPageSize_、PageSize_、PageNumber_ 应为正整数");
		}
		String keyword = p.get("SearchKeywords_") == null ? "" : p.get("SearchKeywords_");
		if (keyword.length() > MAX_KEYWORD) {
			return new Reply("1", "搜索词太长，请不要超过" + MAX_KEYWORD + "个字");
		}
		List<Book> found = new ArrayList<>();
		for (Book b : server.catalog().books()) {
			String text = (b.cls.name + "\n" + b.cls.groupName + "\n" + b.name).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String term : keyword.replace('，', ',').replace(' ', ',').split(",")) {
				all &= text.contains(term.trim().toLowerCase(Locale.ROOT));
			}
			if (all) {
				found.add(b);
			}
		}
		found.sort(Comparator.comparing((Book b) -> b.id, String.CASE_INSENSITIVE_ORDER));
		long from = page == 1 ? 0 : first + (long) (page - 2) * size;
		long to = Math.min(found.size(), page == 1 ? first : from + size);
		List<String> list = new ArrayList<>();
		for (long i = from; i < to; i++) {
			for (String c : SEARCH) {
				list.add(found.get((int) i).get(c));
			}
		}
		String rows = String.valueOf(list.size() / SEARCH.length);
		return new Reply("0", "").list("param", List.of(String.valueOf(found.size()), String.valueOf(page == 1 ? first : size), rows,
				String.valueOf(page))).list("list", list);
	}
}
