/*
 * Stand-in for the app's SOAP web service, written for tests and the start: the member tab's
 * methods (sign-in over the catalog's users, the help list), computed from the catalog.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.Catalog.Help;
import standin.Catalog.User;
import standin.SoapMethods.Reply;

final class MemberMethods {
	private MemberMethods() {
	}

	/** A known user with the right password: code 0, then password, name, email, active flag, level (read by position). */
	static Reply getUserLogin(WebServiceStandIn server, Map<String, String> p) {
		User user = server.catalog().user(String.valueOf(p.get("userName")));
		if (user == null) {
			return new Reply("1", "用户不存在！");
		}
		if (!user.password.equals(p.get("passWord"))) {
			return new Reply("1", "用户名或密码错误！");
		}
		return new Reply("0", "").value("password", user.password).value("name", user.name).value("email", user.email)
				.value("active", user.active).value("level", user.level);
	}

	/** list = n×4 {helpid, title, text, sort} by sort: page 1 holds FirstPageSize_ rows, later pages PageSize_ rows. */
	static Reply getHelpList(WebServiceStandIn server, Map<String, String> p) {
		int first = number(p.get("FirstPageSize_")), size = number(p.get("PageSize_")), page = number(p.get("PageNumber_"));
		if (first < 1 || size < 1 || page < 1) {
			return new Reply("1", "参数错误：分页参数应为正整数");
		}
		List<Help> helps = new ArrayList<>(server.catalog().helps());
		helps.sort(Comparator.comparingLong(h -> Long.parseLong(h.sort)));
		long from = page == 1 ? 0 : first + (long) (page - 2) * size;
		List<String> list = new ArrayList<>();
		for (long i = from; i < Math.min(helps.size(), from + (page == 1 ? first : size)); i++) {
			Help h = helps.get((int) i);
			list.addAll(List.of(h.id, h.title, h.text, h.sort));
		}
		return new Reply("0", "").list("list", list);
	}

	private static int number(String text) {
		return text != null && text.trim().matches("\\d{1,9}") ? Integer.parseInt(text.trim()) : -1;
	}
}
