/*
 * Robolectric tests of the file plug-in that call its methods by name with JSON arguments and
 * check the last reply. In the arguments, "s" is the source path, "a" the content, "d" the
 * destination and "pwd" a zip password. Paths are relative to the files directory. Errors come
 * back with code 1 and a message.
 */
package com.lt.plugin.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.lt.plugin.PluginTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;

public class FsTest extends PluginTest {
    private final Fs fs = new Fs();

    /**
     * Maps a plug-in path to the real file for direct checks.
     */
    private File file(String path) {
        return new File(app.getFilesDir(), path);
    }

    @Test
    public void textIsWrittenAppendedAndRead() throws Exception {
        // Reading back checks the CRLF text and the append: lines come out joined by LF with a
        // final LF, and the appended "!" joins the last line.
        assertEquals(ok(""), call(fs, "writeText", "{\"s\":\"notes/a.txt\",\"a\":\"one\\r\\ntwo\"}"));
        assertEquals(ok(""), call(fs, "appendText", "{\"s\":\"notes/a.txt\",\"a\":\"!\"}"));
        assertEquals(ok("one\ntwo!\n"), call(fs, "readText", "{\"s\":\"notes/a.txt\"}"));
        assertEquals(error("file not exist"), call(fs, "readText", "{\"s\":\"notes/b.txt\"}"));
    }

    @Test
    public void binaryRoundTripsWithItsSize() throws Exception {
        // Zero, CR, LF and the byte extremes would be altered by any text handling.
        byte[] bytes = {0, -1, 10, 13, 127, -128};
        String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        // DEFAULT ends the base-64 with a newline; trim removes it so the JSON string stays valid.
        call(fs, "writeBinary", "{\"s\":\"b.bin\",\"a\":\"" + base64.trim() + "\"}");
        call(fs, "appendBinary", "{\"s\":\"b.bin\",\"a\":\"" + base64.trim() + "\"}");
        // Two writes of six bytes give twelve: the first copy, then the appended one.
        byte[] read = Base64.decode(call(fs, "readBinary", "{\"s\":\"b.bin\"}").data(), Base64.DEFAULT);
        assertArrayEquals(bytes, java.util.Arrays.copyOf(read, 6));
        assertArrayEquals(bytes, java.util.Arrays.copyOfRange(read, 6, 12));
        assertEquals(ok("12"), call(fs, "size", "{\"s\":\"b.bin\"}"));
        // Five characters cannot be whole base-64, so the write is refused.
        assertEquals(error("bad base-64"), call(fs, "writeBinary", "{\"s\":\"b.bin\",\"a\":\"abcde\"}"));
    }

    @Test
    public void existCopyMkdirListAndDelete() throws Exception {
        call(fs, "writeText", "{\"s\":\"d/a.txt\",\"a\":\"x\"}");
        // exist answers by code alone, 0 or 1, with null data.
        assertEquals(ok(null), call(fs, "exist", "{\"s\":\"d/a.txt\"}"));
        assertEquals(error(null), call(fs, "exist", "{\"s\":\"d/none\"}"));
        // copy creates the missing parent sub.
        assertEquals(ok(""), call(fs, "copy", "{\"s\":\"d/a.txt\",\"d\":\"d/sub/b.txt\"}"));
        assertEquals("x", new String(Files.readAllBytes(file("d/sub/b.txt").toPath())));
        assertEquals(error("destination file is exist"), call(fs, "copy", "{\"s\":\"d/a.txt\",\"d\":\"d/sub/b.txt\"}"));
        assertEquals(ok(null), call(fs, "mkdir", "{\"s\":\"d/c\"}"));
        // Entries come as plug-in paths in a JSON array, files and folders alike.
        assertEquals(ok("[\"d/a.txt\",\"d/c\",\"d/sub\"]"), call(fs, "list", "{\"s\":\"d\"}"));
        // Deleting a directory removes its contents and the directory itself.
        assertEquals(ok(""), call(fs, "delete", "{\"s\":\"d\"}"));
        assertFalse(file("d").exists());
    }

    @Test
    public void pathsStayInTheFilesDirectory() throws Exception {
        File a = file("a.txt");
        // x/../a.txt resolves inside the files directory even though x is absent, so the canonical
        // path comes back.
        assertEquals(ok(a.getCanonicalPath()), call(fs, "toAbsolute", "{\"s\":\"x/../a.txt\"}"));
        assertEquals(ok(Uri.fromFile(a.getCanonicalFile()).toString()), call(fs, "toUri", "{\"s\":\"a.txt\"}"));
        assertEquals(error("无效的路径"), call(fs, "readText", "{\"s\":\"../x\"}"));
        // list wraps the same message in a JSON object.
        assertEquals(error("{\"msg\":\"无效的路径\"}"), call(fs, "list", "{\"s\":\"../x\"}"));
        // A missing "s" is handled as an invalid path.
        assertEquals(error("无效的路径"), call(fs, "writeText", "{\"a\":\"x\"}"));
    }

    @Test
    public void digestsAreHex() throws Exception {
        call(fs, "writeText", "{\"s\":\"abc\",\"a\":\"abc\"}");
        // Lowercase hex of the MD5, SHA-1 and SHA-256 digests of the text abc.
        assertEquals(ok("900150983cd24fb0d6963f7d28e17f72"), call(fs, "md5", "{\"s\":\"abc\"}"));
        assertEquals(ok("a9993e364706816aba3e25717850c26c9cd0d89d"), call(fs, "sha1", "{\"s\":\"abc\"}"));
        assertEquals(ok("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), call(fs, "sha256", "{\"s\":\"abc\"}"));
        // With no "a", writeText leaves an empty file, which the digests refuse.
        call(fs, "writeText", "{\"s\":\"empty\"}");
        assertEquals(error("file is empty"), call(fs, "md5", "{\"s\":\"empty\"}"));
    }

    @Test
    public void unzipExtractsEntriesAndFolders() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("a.zip")))) {
            // A trailing slash marks a folder entry; putNextEntry closes the previous entry, so
            // the folder gets no data.
            zip.putNextEntry(new ZipEntry("dir/"));
            zip.putNextEntry(new ZipEntry("sub/b.txt"));
            zip.write("b".getBytes());
        }
        assertEquals(ok(""), call(fs, "unzip", "{\"s\":\"a.zip\",\"d\":\"out\"}"));
        assertTrue(file("out/dir").isDirectory());
        assertEquals("b", new String(Files.readAllBytes(file("out/sub/b.txt").toPath())));
    }

    @Test
    public void unzipRefusesAnEntryOutsideTheDestination() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("slip.zip")))) {
            // Resolved against out, this entry would land in its sibling out2.
            zip.putNextEntry(new ZipEntry("../out2/evil.txt"));
            zip.write("x".getBytes());
        }
        // The unzip is refused and the entry's file is not written.
        assertEquals(error("invalid zip entry: ../out2/evil.txt"), call(fs, "unzip", "{\"s\":\"slip.zip\",\"d\":\"out\"}"));
        assertFalse(file("out2/evil.txt").exists());
    }

    @Test
    public void encryptedZipNeedsItsPassword() throws Exception {
        File source = file("secret.txt");
        Files.write(source.toPath(), "s".getBytes());
        ZipParameters parameters = new ZipParameters();
        // AES encryption with the password pw; unzip without pwd must fail and write nothing.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        try (ZipFile zip = new ZipFile(file("e.zip"), "pw".toCharArray())) {
            zip.addFile(source, parameters);
        }
        assertEquals(error("missing password"), call(fs, "unzip", "{\"s\":\"e.zip\",\"d\":\"out\"}"));
        assertFalse(file("out/secret.txt").exists());
        assertEquals(ok(""), call(fs, "unzip", "{\"s\":\"e.zip\",\"d\":\"out\",\"pwd\":\"pw\"}"));
        assertEquals("s", new String(Files.readAllBytes(file("out/secret.txt").toPath())));
    }

    @Test
    public void openAndShareStartAnActivity() throws Exception {
        // The content is not an image; the expected type comes from the .png name.
        call(fs, "writeText", "{\"s\":\"p.png\",\"a\":\"x\"}");
        assertEquals(ok(""), call(fs, "open", "{\"s\":\"p.png\"}"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // A content uri rather than a file uri, so another app can open it.
        assertEquals("content", view.getData().getScheme());
        assertEquals(ok(""), call(fs, "share", "{\"s\":\"p.png\"}"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // share wraps ACTION_SEND in a chooser, and its stream uri is the same one open used.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void openOfAMissingFileRepliesOnce() throws Exception {
        // Exactly one error reply and no activity started.
        assertEquals(error("file not exist"), call(fs, "open", "{\"s\":\"none.txt\"}"));
        assertEquals(1, replies.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
