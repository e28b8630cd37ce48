/*
 * Stand-in for the app's SOAP web service and file hosts, written for tests and the start:
 * the catalog (books, classes, chapters, help, keywords, users, versions, ad) read from the
 * line file described at the top of stubs/catalog.txt, with the queries the methods need.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Catalog {
	public static final class BookClass {
		public final String id, name, groupId, groupName;

		BookClass(String[] f) {
			id = number(f[1]);
			name = f[2];
			groupId = number(f[3]);
			groupName = f[4];
		}
	}

	public static final class Book {
		public final int index;
		public final String id, name, author, stat, addDate, filepath, indexImage, publish, publishName, xingji, intro;
		public final int cnt, hit;
		public final BookClass cls;

		Book(int index, String[] f, BookClass cls) {
			this.index = index;
			id = f[1];
			name = f[2];
			author = f[3];
			this.cls = cls;
			stat = number(f[5]);
			addDate = f[6];
			cnt = Integer.parseInt(number(f[7]));
			filepath = f[8];
			indexImage = f[9];
			publish = number(f[10]);
			publishName = f[11];
			xingji = number(f[12]);
			hit = Integer.parseInt(number(f[13]));
			intro = f[14];
			if (!id.matches("[A-Za-z0-9]+") || !filepath.matches("[a-z0-9-]+") || cnt < 1 || cnt > 999) {
				throw new IllegalArgumentException("bad book " + id);
			}
		}

		/** A field by its md_bookinfo column name, e.g. "bookid", "classaname", "cnt". */
		public String get(String field) {
			switch (field) {
			case "bookid": return id;
			case "bookname": return name;
			case "briefintroduction": return intro;
			case "author": return author;
			case "hit": return String.valueOf(hit);
			case "classname": return cls.name;
			case "classid": return cls.id;
			case "classaname": return cls.groupName;
			case "classaid": return cls.groupId;
			case "stat": return stat;
			case "adddate": return addDate;
			case "cnt": return String.valueOf(cnt);
			case "filepath": return filepath;
			case "indeximage": return indexImage;
			case "publish": return publish;
			case "publishname": return publishName;
			case "xingji": return xingji;
			default: throw new IllegalArgumentException("no book field " + field);
			}
		}
	}

	public static final class Chapter {
		public final Book book;
		public final int number, sizeKb;
		public final String id, title, filepath, filename, filetype = "mp3", stat = "1";

		Chapter(Book book, int number, Map<String, Integer> sizes) {
			this.book = book;
			this.number = number;
			int id = book.index * 1000 + number;
			this.id = String.valueOf(id);
			sizeKb = sizes.getOrDefault(this.id, 20 + id * 7 % 41);
			title = book.name + " 第" + number + "集";
			filepath = book.filepath;
			filename = number + ".mp3";
		}
	}

	public static final class Help {
		public final String id, title, text, sort;

		Help(String[] f) {
			id = number(f[1]);
			title = f[2];
			text = f[3];
			sort = number(f[4]);
		}
	}

	public static final class Keyword {
		public final String word, cnt;

		Keyword(String[] f) {
			word = f[1];
			cnt = number(f[2]);
		}
	}

	public static final class User {
		public final String name, password, email, active, level;

		User(String[] f) {
			name = f[1];
			password = f[2];
			email = f[3];
			active = f[4];
			level = number(f[5]);
		}
	}

	public static final class Ad {
		public final String title, prefix, image, extra;

		Ad(String[] f) {
			title = f[1];
			prefix = f[2];
			image = f[3];
			extra = f[4];
		}
	}

	public final String currentVersion, minimumVersion;
	public final Ad ad;
	private final List<BookClass> classes = new ArrayList<>();
	private final List<Book> books = new ArrayList<>();
	private final List<Help> helps = new ArrayList<>();
	private final List<Keyword> keywords = new ArrayList<>();
	private final List<User> users = new ArrayList<>();
	/** Chapter sizes in KB given by size lines, by bookfileid. */
	private final Map<String, Integer> sizes = new HashMap<>();

	private Catalog(List<String> lines) {
		String[] version = null;
		Ad ad = null;
		int n = 0;
		for (String line : lines) {
			n++;
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.strip().split("\\|", -1);
			try {
				switch (f[0] + "/" + f.length) {
				case "version/3": version = f; break;
				case "ad/5": ad = new Ad(f); break;
				case "class/5": classes.add(new BookClass(f)); break;
				case "book/15": books.add(new Book(books.size() + 1, f, classById(f[4]))); break;
				case "help/5": helps.add(new Help(f)); break;
				case "keyword/3": keywords.add(new Keyword(f)); break;
				case "user/6": users.add(new User(f)); break;
				case "size/3": sizes.put(number(f[1]), Integer.valueOf(number(f[2]))); break;
				default: throw new IllegalArgumentException("unknown record or wrong field count");
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("catalog line " + n + ": " + e.getMessage(), e);
			}
		}
		if (version == null || ad == null) {
			throw new IllegalArgumentException("catalog needs a version line and an ad line");
		}
		currentVersion = version[1];
		minimumVersion = version[2];
		this.ad = ad;
	}

	public static Catalog load(Path file) throws IOException {
		return new Catalog(Files.readAllLines(file, StandardCharsets.UTF_8));
	}

	private static String number(String text) {
		if (!text.matches("-?\\d+")) {
			throw new IllegalArgumentException("not an integer: " + text);
		}
		return text;
	}

	private BookClass classById(String id) {
		for (BookClass c : classes) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		throw new IllegalArgumentException("unknown class " + id);
	}

	/** Books in file order. */
	public List<Book> books() {
		return Collections.unmodifiableList(books);
	}

	public Book book(String id) {
		for (Book b : books) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** The n newest books (adddate descending, then bookid). */
	public List<Book> newest(int n) {
		List<Book> list = new ArrayList<>(books);
		list.sort(Comparator.comparing((Book b) -> b.addDate).reversed().thenComparing(b -> b.id));
		return list.subList(0, Math.min(n, list.size()));
	}

	/** The n books with most hits (hit descending, then bookid). */
	public List<Book> byHit(int n) {
		List<Book> list = new ArrayList<>(books);
		list.sort(Comparator.comparingInt((Book b) -> -b.hit).thenComparing(b -> b.id));
		return list.subList(0, Math.min(n, list.size()));
	}

	/** Classes ordered by classaid, then classid, so that each group's classes are consecutive. */
	public List<BookClass> classes() {
		List<BookClass> list = new ArrayList<>(classes);
		list.sort(Comparator.comparingLong((BookClass c) -> Long.parseLong(c.groupId)).thenComparingLong(c -> Long.parseLong(c.id)));
		return list;
	}

	/** Distinct class groups, classaid → classaname, ordered by classaid. */
	public Map<String, String> groups() {
		Map<String, String> groups = new LinkedHashMap<>();
		for (BookClass c : classes()) {
			groups.putIfAbsent(c.groupId, c.groupName);
		}
		return groups;
	}

	/** Sum of the hits of a class's books. */
	public int hits(BookClass c) {
		int sum = 0;
		for (Book b : books) {
			sum += b.cls == c ? b.hit : 0;
		}
		return sum;
	}

	/** Chapters 1..cnt of a book, by numberset. */
	public List<Chapter> chapters(Book book) {
		List<Chapter> list = new ArrayList<>();
		for (int k = 1; k <= book.cnt; k++) {
			list.add(new Chapter(book, k, sizes));
		}
		return list;
	}

	public Chapter chapter(Book book, String filename) {
		for (Chapter c : chapters(book)) {
			if (c.filename.equals(filename)) {
				return c;
			}
		}
		return null;
	}

	public List<Help> helps() {
		return Collections.unmodifiableList(helps);
	}

	public List<Keyword> keywords() {
		return Collections.unmodifiableList(keywords);
	}

	public List<User> users() {
		return Collections.unmodifiableList(users);
	}

	public User user(String name) {
		for (User u : users) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	/** Compares versions numerically part by part ("1.10" > "1.9"); missing or non-numeric parts count as 0. */
	public static int compareVersions(String a, String b) {
		String[] x = a == null ? new String[0] : a.trim().split("\\.");
		String[] y = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(part(x, i), part(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
	}
}
