/*
 * Checks ToolUtils in the Robolectric app sandbox: the device file that keeps the client id across
 * a restart of GameApplication, the info file, Base64 text, dp and pixel rounding at hdpi, and
 * unpacking a two-member .gz file, with the inputs it must refuse.
 */
package com.jalneto.dragon.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ToolUtilsTest {
    @Test
    public void deviceFileKeepsTheClientIdAndInfoFileIsSavedAndRead() throws Exception {
        final String id = GameEnvironment.UserAccountInfoClientId;
        // The id is written in the background, so the test waits for the file before clearing the
        // static; the restart must then read the id back rather than make a new one.
        SdkTestSupport.waitUntil(() -> id.equals(ToolUtils.readDeviceFile()));
        GameEnvironment.UserAccountInfoClientId = null;
        GameApplication.instance.onCreate();
        assertEquals(id, GameEnvironment.UserAccountInfoClientId);

        assertNull(ToolUtils.readInfoFile());
        ToolUtils.saveInfoFile("info".getBytes());
        SdkTestSupport.waitUntil(() -> "info".equals(ToolUtils.readInfoFile()));
        assertTrue(ToolUtils.isInfoFileExit());
    }

    @Test
    public void base64() {
        // Eight UTF-8 bytes, three per Chinese character, make twelve Base64 characters with one =
        // pad; null gives an empty string, not null.
        assertEquals("5Lit5paHIGE=", ToolUtils.getBase64("中文 a"));
        assertEquals("", ToolUtils.getBase64(null));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dipAndPxRoundAtDensity() {
        // hdpi is 1.5 px per dp: 3 dp is 4.5 px, rounded to 5, and 5 px is about 3.33 dp, rounded
        // to 3.
        assertEquals(5, ToolUtils.dip2px(RuntimeEnvironment.getApplication(), 3));
        assertEquals(3, ToolUtils.px2dip(RuntimeEnvironment.getApplication(), 5));
    }

    @Test
    public void uncompressReadsEveryMemberAndRefusesOtherNames() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File gz = new File(dir, "two.txt.gz");
        FileOutputStream file = new FileOutputStream(gz);
        for (String part : new String[] {"first ", "second"}) {
            // finish, not close, ends each member but leaves the file open for the next; reading
            // only the first member would give "first ".
            GZIPOutputStream member = new GZIPOutputStream(file);
            member.write(part.getBytes());
            member.finish();
        }
        file.close();
        File out = new File(dir, "two.txt");
        assertTrue(ToolUtils.doUncompressFile(gz.getPath(), out.getPath()));
        assertEquals("first second", new String(Files.readAllBytes(out.toPath())));

        // A source not ending in .gz, a missing source and an output in a missing directory each
        // give false; the first leaves no output file.
        assertFalse(ToolUtils.doUncompressFile(out.getPath(), new File(dir, "x").getPath()));
        assertFalse(new File(dir, "x").exists());
        assertFalse(ToolUtils.doUncompressFile(new File(dir, "missing.gz").getPath(), new File(dir, "y").getPath()));
        assertFalse(ToolUtils.doUncompressFile(gz.getPath(), new File(dir, "no/such/dir").getPath()));
    }
}
