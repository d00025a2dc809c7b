// Part of the Freebox stand-in (see FreeboxStandIn): reads a .torrent file (bencode) as a box does when a
// torrent is added: its name, its files with their sizes, and its trackers.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Torrent {

    final String name;
    final List<String> files = new ArrayList<>();   // paths relative to the torrent's folder, or the name itself
    final List<Long> sizes = new ArrayList<>();
    final List<String> trackers = new ArrayList<>();
    final boolean multiFile;

    private final byte[] data;
    private int pos;

    /** Bad bencode or a field of the wrong type throws a RuntimeException, which parse() reports. */
    @SuppressWarnings("unchecked")
    private Torrent(byte[] data) throws Disk.Failure {
        this.data = data;
        Map<String, Object> t = (Map<String, Object>) value();
        Map<String, Object> info = (Map<String, Object>) t.get("info");
        name = text(info.containsKey("name.utf-8") ? info.get("name.utf-8") : info.get("name"));
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            throw new Disk.Failure("invalid_torrent", "Fichier torrent invalide");
        }
        if (info.get("files") instanceof List) {
            multiFile = true;
            for (Object o : (List<Object>) info.get("files")) {
                Map<String, Object> f = (Map<String, Object>) o;
                StringBuilder p = new StringBuilder();
                for (Object seg : (List<Object>) f.get("path")) {
                    String s = text(seg);
                    if (s.equals("..") || s.equals(".") || s.contains("/")) {
                        throw new Disk.Failure("invalid_torrent", "Fichier torrent invalide");
                    }
                    p.append(p.length() == 0 ? "" : "/").append(s);
                }
                files.add(p.toString());
                sizes.add((long) (Long) f.get("length"));
            }
        } else {
            multiFile = false;
            files.add(name);
            sizes.add((long) (Long) info.get("length"));
        }
        if (t.get("announce") instanceof byte[]) {
            trackers.add(text(t.get("announce")));
        }
        if (t.get("announce-list") instanceof List) {
            for (Object tier : (List<Object>) t.get("announce-list")) {
                for (Object url : (List<Object>) tier) {
                    if (!trackers.contains(text(url))) {
                        trackers.add(text(url));
                    }
                }
            }
        }
    }

    static Torrent parse(byte[] data) throws Disk.Failure {
        try {
            return new Torrent(data);
        } catch (RuntimeException e) {
            throw new Disk.Failure("invalid_torrent", "Fichier torrent invalide");
        }
    }

    private static String text(Object o) {
        return new String((byte[]) o, StandardCharsets.UTF_8);
    }

    private Object value() {
        byte c = data[pos];
        if (c == 'i') {
            int end = indexOf('e', ++pos);
            long v = Long.parseLong(new String(data, pos, end - pos, StandardCharsets.US_ASCII));
            pos = end + 1;
            return v;
        }
        if (c == 'l') {
            pos++;
            List<Object> list = new ArrayList<>();
            while (data[pos] != 'e') {
                list.add(value());
            }
            pos++;
            return list;
        }
        if (c == 'd') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (data[pos] != 'e') {
                String key = text(value());
                map.put(key, value());
            }
            pos++;
            return map;
        }
        if (c >= '0' && c <= '9') {
            int colon = indexOf(':', pos);
            int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
            byte[] s = new byte[len];
            System.arraycopy(data, colon + 1, s, 0, len);
            pos = colon + 1 + len;
            return s;
        }
        throw new IllegalArgumentException("bencode");
    }

    private int indexOf(char c, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == c) {
                return i;
            }
        }
        throw new IllegalArgumentException("bencode");
    }
}
