// Part of the Freebox stand-in (see FreeboxStandIn): fetches a feed's document as the box does, from a
// file: URL or an http server on this machine (loopback only: the stand-in sends nothing off the machine),
// and reads an RSS 2.0 or Atom document into its channel fields and items.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class Rss {

    static final class Item {
        String key, title, link, desc, author, enclosureUrl, enclosureType;
        long enclosureLength, pubTs;
    }

    String title = "", desc = "", imageUrl = "";
    long pubTs;
    final List<Item> items = new ArrayList<>();

    /** True for hosts on this machine, told from the URL alone (no name lookup). */
    static boolean isLoopback(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");
        return h.equals("localhost") || h.equals("::1") || h.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    /** Reads a URL's bytes: file: URLs, and http(s) URLs on this machine; anything else cannot be reached. */
    static byte[] fetch(String address) throws IOException {
        URL url = new URL(address);
        String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
        URLConnection c;
        if (scheme.equals("file")) {
            c = url.openConnection();
        } else if ((scheme.equals("http") || scheme.equals("https")) && isLoopback(url.getHost())) {
            c = url.openConnection(Proxy.NO_PROXY);
        } else {
            throw new IOException("unreachable from the stand-in: " + address);
        }
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) {
            throw new IOException("HTTP " + ((HttpURLConnection) c).getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return Request.readAll(in);
        }
    }

    /** Parses an RSS or Atom document; throws IOException when it is neither. */
    static Rss parse(byte[] doc, long now) throws IOException {
        Element top;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            Document d = b.parse(new ByteArrayInputStream(doc));
            top = d.getDocumentElement();
        } catch (Exception e) {
            throw new IOException("parse_error", e);
        }
        Rss rss = new Rss();
        String root = name(top);
        if (root.equals("rss") || root.equals("RDF")) {
            Element channel = child(top, "channel");
            if (channel == null) {
                throw new IOException("parse_error");
            }
            rss.title = text(channel, "title");
            rss.desc = text(channel, "description");
            Element image = child(channel, "image");
            rss.imageUrl = image != null ? text(image, "url") : "";
            rss.pubTs = date(text(channel, "pubDate"), 0);
            Element container = root.equals("rss") ? channel : top;
            for (Element e : children(container, "item")) {
                Item it = new Item();
                it.title = text(e, "title");
                it.link = text(e, "link");
                it.desc = text(e, "description");
                it.author = text(e, "author").isEmpty() ? text(e, "creator") : text(e, "author");
                Element enc = child(e, "enclosure");
                if (enc != null) {
                    it.enclosureUrl = enc.getAttribute("url");
                    it.enclosureType = enc.getAttribute("type");
                    it.enclosureLength = number(enc.getAttribute("length"));
                }
                it.pubTs = date(text(e, "pubDate").isEmpty() ? text(e, "date") : text(e, "pubDate"), now);
                String guid = text(e, "guid");
                it.key = !guid.isEmpty() ? guid : !it.link.isEmpty() ? it.link : it.title;
                rss.items.add(it);
            }
        } else if (root.equals("feed")) {
            rss.title = text(top, "title");
            rss.desc = text(top, "subtitle");
            rss.imageUrl = text(top, "logo").isEmpty() ? text(top, "icon") : text(top, "logo");
            rss.pubTs = date(text(top, "updated"), 0);
            for (Element e : children(top, "entry")) {
                Item it = new Item();
                it.title = text(e, "title");
                it.link = "";
                for (Element l : children(e, "link")) {
                    String rel = l.getAttribute("rel");
                    if (rel.equals("enclosure")) {
                        it.enclosureUrl = l.getAttribute("href");
                        it.enclosureType = l.getAttribute("type");
                        it.enclosureLength = number(l.getAttribute("length"));
                    } else if (rel.isEmpty() || rel.equals("alternate")) {
                        it.link = l.getAttribute("href");
                    }
                }
                it.desc = text(e, "summary").isEmpty() ? text(e, "content") : text(e, "summary");
                Element author = child(e, "author");
                it.author = author != null ? text(author, "name") : "";
                it.pubTs = date(text(e, "published").isEmpty() ? text(e, "updated") : text(e, "published"), now);
                String id = text(e, "id");
                it.key = !id.isEmpty() ? id : !it.link.isEmpty() ? it.link : it.title;
                rss.items.add(it);
            }
        } else {
            throw new IOException("parse_error");
        }
        for (Item it : rss.items) {
            rss.pubTs = Math.max(rss.pubTs, it.pubTs);
        }
        return rss;
    }

    private static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name(n).equals(localName)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static Element child(Element parent, String localName) {
        List<Element> c = children(parent, localName);
        return c.isEmpty() ? null : c.get(0);
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** RFC 822/1123 (RSS) or ISO 8601 (Atom, Dublin Core) date, in epoch seconds; the fallback if neither. */
    static long date(String s, long fallback) {
        if (s == null || s.isEmpty()) {
            return fallback;
        }
        for (DateTimeFormatter f : new DateTimeFormatter[]{DateTimeFormatter.RFC_1123_DATE_TIME, DateTimeFormatter.ISO_DATE_TIME}) {
            try {
                return ZonedDateTime.parse(s.trim(), f).toEpochSecond();
            } catch (RuntimeException ignored) {
            }
        }
        return fallback;
    }
}
