// Part of the Freebox stand-in (see FreeboxStandIn): the box's disk, a real temporary folder. Clear box
// paths ("/Disque dur/Photos") map to files under it; paths travel as Base64 (URL-safe, padded) of the
// clear path. Listing, info, mkdir, rename, move, remove and zip archives do the work on the folder.
package standin;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Disk {

    /** A refusal the API reports as {"success":false,"error_code":code}. */
    static final class Failure extends Exception {
        final String code;

        Failure(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final String VOLUME = "/Disque dur";

    private static final Map<String, String> MIME = new HashMap<>();

    static {
        String[] m = {"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "mp4", "video/mp4", "avi", "video/x-msvideo", "mkv", "video/x-matroska", "mp3", "audio/mpeg",
                "flac", "audio/flac", "txt", "text/plain", "nfo", "text/plain", "srt", "text/plain",
                "zip", "application/zip", "torrent", "application/x-bittorrent", "iso", "application/x-iso9660-image",
                "pdf", "application/pdf"};
        for (int i = 0; i < m.length; i += 2) {
            MIME.put(m[i], m[i + 1]);
        }
    }

    final File root;
    final long capacity;

    Disk(File root, long capacity) {
        this.root = root;
        this.capacity = capacity;
    }

    // ---- paths

    static String encode(String clear) {
        return Base64.getUrlEncoder().encodeToString(clear.getBytes(StandardCharsets.UTF_8));
    }

    static String decode(String b64) throws Failure {
        if (b64 == null) {
            throw new Failure("invalid_request", "Chemin manquant");
        }
        try {
            return new String(Base64.getUrlDecoder().decode(b64.trim().replace('+', '-').replace('/', '_')),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Failure("invalid_request", "Chemin invalide : " + b64);
        }
    }

    /** "/a//b/" → "/a/b"; refuses relative paths and "." or ".." segments. */
    static String normalize(String clear) throws Failure {
        if (clear == null || !clear.startsWith("/")) {
            throw new Failure("invalid_request", "Chemin invalide : " + clear);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : clear.split("/")) {
            if (s.isEmpty()) {
                continue;
            }
            if (s.equals(".") || s.equals("..")) {
                throw new Failure("invalid_request", "Chemin invalide : " + clear);
            }
            sb.append('/').append(s);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    File file(String clear) throws Failure {
        String n = normalize(clear);
        return n.equals("/") ? root : new File(root, n.substring(1));
    }

    File existing(String clear) throws Failure {
        File f = file(clear);
        if (!f.exists()) {
            throw new Failure("path_not_found", "Le fichier n'existe pas : " + clear);
        }
        return f;
    }

    File dir(String clear) throws Failure {
        File f = existing(clear);
        if (!f.isDirectory()) {
            throw new Failure("not_a_dir", "Ce n'est pas un dossier : " + clear);
        }
        return f;
    }

    String clearPath(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? "/" : "/" + rel;
    }

    static String mimeType(File f) {
        if (f.isDirectory()) {
            return "inode/directory";
        }
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        String t = dot < 0 ? null : MIME.get(n.substring(dot + 1).toLowerCase(Locale.ROOT));
        return t != null ? t : "application/octet-stream";
    }

    // ---- reading

    JsonObject info(File f, boolean countSub, boolean removeHidden) {
        JsonObject o = new JsonObject();
        boolean dir = f.isDirectory();
        o.addProperty("path", encode(clearPath(f)));
        o.addProperty("name", f.getName());
        o.addProperty("mimetype", mimeType(f));
        o.addProperty("type", dir ? "dir" : "file");
        o.addProperty("size", dir ? 0 : f.length());
        o.addProperty("modification", f.lastModified() / 1000);
        // This stub always reports false, even for a symbolic link inside the folder. The Freebox
        // file API uses this field to flag symlinks.
        o.addProperty("link", false);
        o.addProperty("hidden", f.getName().startsWith("."));
        if (dir && countSub) {
            int folders = 0, files = 0;
            for (File c : children(f, removeHidden)) {
                if (c.isDirectory()) {
                    folders++;
                } else {
                    files++;
                }
            }
            o.addProperty("foldercount", folders);
            o.addProperty("filecount", files);
        }
        return o;
    }

    List<File> children(File dir, boolean removeHidden) {
        File[] all = dir.listFiles();
        List<File> out = new ArrayList<>();
        if (all == null) {
            return out;
        }
        Arrays.sort(all, Comparator.comparing((File c) -> !c.isDirectory()).thenComparing(c -> c.getName().toLowerCase(Locale.ROOT)));
        for (File c : all) {
            if (!removeHidden || !c.getName().startsWith(".")) {
                out.add(c);
            }
        }
        return out;
    }

    long size(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long total = 0;
        File[] all = f.listFiles();
        if (all != null) {
            for (File c : all) {
                total += size(c);
            }
        }
        return total;
    }

    // ---- changes

    static void checkName(String name) throws Failure {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new Failure("invalid_request", "Nom invalide : " + name);
        }
    }

    File mkdir(String parentClear, String name) throws Failure {
        checkName(name);
        File d = new File(dir(parentClear), name);
        if (d.exists()) {
            throw new Failure("destination_conflict", "Le fichier existe déjà : " + name);
        }
        if (!d.mkdir()) {
            throw new Failure("internal_error", "Impossible de créer le dossier " + name);
        }
        return d;
    }

    File rename(String srcClear, String newName) throws Failure {
        checkName(newName);
        File src = existing(srcClear);
        if (src.equals(root) || src.getParentFile().equals(root)) {
            throw new Failure("access_denied", "Impossible de renommer un disque");
        }
        File dst = new File(src.getParentFile(), newName);
        if (dst.exists()) {
            throw new Failure("destination_conflict", "Le fichier existe déjà : " + newName);
        }
        if (!src.renameTo(dst)) {
            throw new Failure("internal_error", "Impossible de renommer " + src.getName());
        }
        return dst;
    }

    /** Moves srcs into the folder dst, replacing what has their names there (conflict mode "overwrite"). */
    void move(List<File> srcs, File dst) throws Failure, IOException {
        for (File s : srcs) {
            if (s.equals(root) || s.getParentFile().equals(root)) {
                throw new Failure("access_denied", "Impossible de déplacer un disque");
            }
            if (dst.toPath().startsWith(s.toPath())) {
                throw new Failure("invalid_operation", "Impossible de déplacer un dossier dans lui-même");
            }
        }
        for (File s : srcs) {
            File t = new File(dst, s.getName());
            if (t.equals(s)) {
                continue; // already there
            }
            if (t.exists()) {
                delete(t);
            }
            Files.move(s.toPath(), t.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    void remove(File f) throws Failure {
        if (f.equals(root) || f.getParentFile().equals(root)) {
            throw new Failure("access_denied", "Impossible de supprimer un disque");
        }
        delete(f);
    }

    static void delete(File f) {
        File[] all = f.isDirectory() ? f.listFiles() : null;
        if (all != null) {
            for (File c : all) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Writes the zip archive dst holding srcs (folders with their content, named relative to their parent). */
    void zip(List<File> srcs, File dst) throws Failure, IOException {
        if (dst.exists()) {
            throw new Failure("destination_conflict", "Le fichier existe déjà : " + dst.getName());
        }
        if (!dst.getParentFile().isDirectory()) {
            throw new Failure("path_not_found", "Le dossier n'existe pas : " + clearPath(dst.getParentFile()));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dst))) {
            for (File s : srcs) {
                addToZip(zip, s, s.getName());
            }
        }
    }

    private static void addToZip(ZipOutputStream zip, File f, String name) throws IOException {
        if (f.isDirectory()) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            File[] all = f.listFiles();
            if (all != null) {
                for (File c : all) {
                    addToZip(zip, c, name + "/" + c.getName());
                }
            }
        } else {
            ZipEntry e = new ZipEntry(name);
            e.setTime(f.lastModified());
            zip.putNextEntry(e);
            Files.copy(f.toPath(), zip);
            zip.closeEntry();
        }
    }

    /** Makes a file of the given length (sparse), creating its folders, as a download's preallocation does. */
    static void allocate(File f, long length) throws IOException {
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent);
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(length);
        }
    }

    static void write(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    // ---- sample media for the disk's first content

    /** A small PNG image: a w×h gradient between two colours. */
    static byte[] png(int w, int h, int rgbFrom, int rgbTo) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float t = (x + y) / (float) Math.max(1, w + h - 2);
                int rgb = 0;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int a = (rgbFrom >> shift) & 0xff, b = (rgbTo >> shift) & 0xff;
                    rgb |= Math.round(a + (b - a) * t) << shift;
                }
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The first bytes of an MP4 file (an ftyp box and an empty mdat box), enough to be taken for a video. */
    static byte[] mp4() {
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        byte[] mdat = {0, 0, 0, 8, 'm', 'd', 'a', 't'};
        byte[] out = new byte[ftyp.length + mdat.length];
        System.arraycopy(ftyp, 0, out, 0, ftyp.length);
        System.arraycopy(mdat, 0, out, ftyp.length, mdat.length);
        return out;
    }
}
