/*
 * Stand-in for the app's SOAP web service and file hosts, written for tests and the start:
 * the SOAP methods, one small method each, computed from the catalog. A reply is the content
 * of <XResult>: code, msg, then named values or lists, every value typed as xsd:string.
 * To add a method, write it here and put it into METHODS.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Catalog.Book;
import standin.Catalog.BookClass;

final class SoapMethods {
	interface Method {
		Reply call(WebServiceStandIn server, Map<String, String> params);
	}

	static final Map<String, Method> METHODS = Map.of(
			"DeviceRegister", SoapMethods::deviceRegister,
			"GetBookRecommendList", SoapMethods::getBookRecommendList,
			"GetSoftVerInfo", SoapMethods::getSoftVerInfo,
			"GetSearchKeywordsList", SearchMethods::getSearchKeywordsList,
			"GetSearchList", SearchMethods::getSearchList,
			"GetBookFile", BookMethods::getBookFile,
			"GetUserLogin", MemberMethods::getUserLogin,
			"GetHelpList", MemberMethods::getHelpList);

	/** Book columns of GetBookRecommendList list2: Param_ 1 (width 12) and Param_ 3 (width 17). */
	static final String[] RECOMMEND = { "bookid", "bookname", "briefintroduction", "hit", "classname", "classid",
			"classaname", "classaid", "author", "stat", "adddate", "cnt" };
	static final String[] RANKING = { "bookid", "bookname", "briefintroduction", "author", "hit", "classname", "classid",
			"classaname", "classaid", "stat", "adddate", "cnt", "filepath", "indeximage", "publish", "publishname", "xingji" };

	static final class Reply {
		final StringBuilder xml = new StringBuilder();

		Reply(String code, String msg) {
			value("code", code).value("msg", msg);
		}

		Reply value(String name, String text) {
			xml.append('<').append(name).append(" xsi:type=\"xsd:string\">").append(escape(text == null ? "" : text))
					.append("</").append(name).append('>');
			return this;
		}

		/** A named flat list; an empty one is written <name/> so that the app reads an empty SoapObject. */
		Reply list(String name, List<String> values) {
			if (values.isEmpty()) {
				xml.append('<').append(name).append("/>");
				return this;
			}
			xml.append('<').append(name).append('>');
			for (String v : values) {
				value("string", v);
			}
			xml.append("</").append(name).append('>');
			return this;
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The app maps the text "null" to "" in GetBookRecommendList list2/list3 only. */
	private static String orNull(String value) {
		return value == null || value.isEmpty() ? "null" : value;
	}

	private static void addBook(List<String> list, Book book, String[] columns) {
		for (String c : columns) {
			list.add(orNull(book.get(c)));
		}
	}

	static Reply deviceRegister(WebServiceStandIn server, Map<String, String> p) {
		if (p.get("CMark") != null) {
			server.devices.add(p.get("CMark"));
		}
		return new Reply("0", "");
	}

	/** Param_ 1: 3 newest books + class groups; 2: classes with summed hits; 3: top 20 by hit. list1 is the ad. */
	static Reply getBookRecommendList(WebServiceStandIn server, Map<String, String> p) {
		Catalog catalog = server.catalog();
		String param = String.valueOf(p.get("Param_")).trim();
		List<String> list2 = new ArrayList<>();
		List<String> list3 = new ArrayList<>();
		if (param.equals("1")) {
			for (Book b : catalog.newest(3)) {
				addBook(list2, b, RECOMMEND);
			}
			for (Map.Entry<String, String> g : catalog.groups().entrySet()) {
				list3.add(orNull(g.getKey()));
				list3.add(orNull(g.getValue()));
			}
		} else if (param.equals("2")) {
			for (BookClass c : catalog.classes()) {
				for (String v : new String[] { c.id, c.name, c.groupId, c.groupName, String.valueOf(catalog.hits(c)) }) {
					list2.add(orNull(v));
				}
			}
		} else if (param.equals("3")) {
			for (Book b : catalog.byHit(20)) {
				addBook(list2, b, RANKING);
			}
		} else {
			return new Reply("1", "参数错误：Param_ 应为 1、2 或 3");
		}
		Catalog.Ad ad = catalog.ad;
		Reply reply = new Reply("0", "").list("list1", List.of(ad.title, ad.prefix, ad.image, ad.extra)).list("list2", list2);
		return param.equals("1") ? reply.list("list3", list3) : reply;
	}

	/** The app reads [1] msg (must be "" to act), [2] must-update flag, [3] the server's version. */
	static Reply getSoftVerInfo(WebServiceStandIn server, Map<String, String> p) {
		String version = p.get("Ver_");
		String current = server.currentVersion();
		if (Catalog.compareVersions(version, server.minimumVersion()) < 0) {
			return new Reply("0", "").value("flag", "1").value("version", current);
		}
		if (Catalog.compareVersions(version, current) < 0) {
			return new Reply("0", "").value("flag", "0").value("version", current);
		}
		return new Reply("0", "已是最新版本").value("flag", "-1").value("version", current);
	}
}
