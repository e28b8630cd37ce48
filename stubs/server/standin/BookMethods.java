/*
 * Stand-in for the app's SOAP web service, written for tests and the start: the book info
 * methods, GetSearchList in detail mode (InfoID_ set: the book and its recommendations) and
 * GetBookFile (a book's chapters, page by page), computed from the catalog.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Catalog.Book;
import standin.Catalog.Chapter;
import standin.SoapMethods.Reply;

final class BookMethods {
	/** GetSearchList detail mode: list, the one book (17 values), and tjlist (width 10). */
	static final String[] DETAIL = { "bookid", "bookname", "stat", "classid", "classname", "cnt", "author", "xingji",
			"publish", "publishname", "hit", "adddate", "briefintroduction", "filepath", "indeximage", "classaid", "classaname" };
	static final String[] TJLIST = { "bookid", "bookname", "author", "hit", "adddate", "briefintroduction", "filepath",
			"indeximage", "stat", "cnt" };

	private BookMethods() {
	}

	static final int TJ_COUNT = 6;

	private static String text(Map<String, String> p, String name) {
		return p.get(name) == null ? "" : p.get(name).trim();
	}

	private static void add(List<String> list, Book book, String[] columns) {
		for (String c : columns) {
			list.add(book.get(c));
		}
	}

	/**
	 * InfoID_ set: the book and, as tjlist, the TJ_COUNT most played other books of its class, or
	 * of its group when the class has fewer than 2 others.
	 */
	static Reply detail(WebServiceStandIn server, Map<String, String> p) {
		String id = text(p, "InfoID_");
		Book book = server.catalog().book(id);
		if (book == null) {
			return new Reply("1", "没有找到该图书：" + id);
		}
		List<Book> sameClass = new ArrayList<>(), sameGroup = new ArrayList<>();
		for (Book b : server.catalog().books()) {
			if (b != book && b.cls == book.cls) {
				sameClass.add(b);
			}
			if (b != book && b.cls.groupId.equals(book.cls.groupId)) {
				sameGroup.add(b);
			}
		}
		List<String> list = new ArrayList<>(), tjlist = new ArrayList<>();
		add(list, book, DETAIL);
		List<Book> recommended = sameClass.size() < 2 ? sameGroup : sameClass;
		recommended.sort((a, b) -> Integer.compare(b.hit, a.hit));
		for (Book b : recommended.subList(0, Math.min(TJ_COUNT, recommended.size()))) {
			add(tjlist, b, TJLIST);
		}
		return new Reply("0", "").list("list", list).list("tjlist", tjlist);
	}

	/** param = {chapter count}; list = 8 values a chapter; page 1 = 1..FirstPageSize_, page p follows with PageSize_ each. */
	static Reply getBookFile(WebServiceStandIn server, Map<String, String> p) {
		Book book = server.catalog().book(text(p, "BookID_"));
		if (book == null) {
			return new Reply("1", "没有该图书的章节：" + text(p, "BookID_"));
		}
		int first, size, page;
		try {
			first = Integer.parseInt(text(p, "FirstPageSize_"));
			size = Integer.parseInt(text(p, "PageSize_"));
			page = Integer.parseInt(text(p, "PageNumber_"));
		} catch (NumberFormatException e) {
			return new Reply("1", "分页参数错误");
		}
		if (first < 1 || size < 1 || page < 1) {
			return new Reply("1", "分页参数错误");
		}
		long from = page == 1 ? 1 : first + (long) (page - 2) * size + 1;
		long to = page == 1 ? first : first + (long) (page - 1) * size;
		List<String> list = new ArrayList<>();
		for (Chapter c : server.catalog().chapters(book)) {
			if (c.number >= from && c.number <= to) {
				for (String v : new String[] { c.id, c.title, String.valueOf(c.number), String.valueOf(c.sizeKb), c.filepath,
						c.filename, c.filetype, c.stat }) {
					list.add(v);
				}
			}
		}
		return new Reply("0", "").list("param", List.of(String.valueOf(book.cnt))).list("list", list);
	}
}
