/*
 * Checks, under Robolectric, that TranscodingImpl refuses license keys and guards its calls until
 * the singleton LicenseVerifier is verified, and that VODProcess and videoReverse check their
 * parameters once it is. The verified flag is one public field shared by every test in the
 * process. Tests set it directly, and the @After hook puts it back to false. The log helper reads
 * what the refused calls wrote to the app's files directory. Answer codes seen here: 1 for a call
 * while not verified, 5 for a missing parameter, 6 for an output directory that cannot be made.
 */
package com.netease.transcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.transcoding.TranscodingAPI.TranOut;
import com.netease.transcoding.TranscodingAPI.TranSource;
import com.netease.transcoding.TranscodingAPI.TranscodePara;
import com.netease.transcoding.TranscodingAPI.VideoReversePara;
import com.netease.transcoding.license.LicenseVerifier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndParamsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final TranscodingImpl impl = new TranscodingImpl();
    /**
     * Holder.INSTANCE is shared, so setting verified here changes what every TranscodingImpl in
     * the process sees.
     */
    private final LicenseVerifier verifier = LicenseVerifier.Holder.INSTANCE;

    @After
    public void resetVerified() {
        // Without this reset, a test that forced the flag true would let later tests pass the
        // license check.
        verifier.verified = false;
    }

    private String log() throws Exception {
        // Takes the first entry of the files directory as the log, so a call that writes the log
        // must run before this; an empty directory makes the index fail.
        return new String(Files.readAllBytes(context.getFilesDir().listFiles()[0].toPath()));
    }

    @Test
    public void initRefusesKeysAndWritesLog() throws Exception {
        // 乱码、空、null，以及格式正确但签名不符的 Key（DER r=1, s=1）
        for (String key : new String[]{"any key", "", null, "MAYCAQECAQE="}) {
            // Forced true before each init so the check after it proves that init itself cleared
            // the flag.
            verifier.verified = true;
            assertFalse(key, impl.init(context, key));
            assertFalse(key, verifier.verified);
        }
        assertTrue(log().contains("init"));
    }

    @Test
    public void guardedCallsRefusedWhileNotVerified() throws Exception {
        // A refused key leaves the flag false, so each call below stops at the license check.
        impl.init(context, "any key");
        File out = new File(tmp.getRoot(), "a/out.mp4");
        TranscodePara para = para(new String[]{"in.mp4"}, out.getPath());
        assertEquals(1, impl.VODProcess(para));
        assertEquals(1, impl.snapShot(new TranscodingAPI.SnapshotPara()));
        assertEquals(1, impl.videoReverse(reversePara(out.getPath())));
        // The refusal comes before any output directory is made, so the "a" folder never appears.
        assertFalse(out.getParentFile().exists());
        impl.stopVODProcess();
        // stopVODProcess returns nothing, so its refusal is seen only through this log line.
        assertTrue(log().contains("stopVODProcess but not verify"));
    }

    @Test
    public void badParamsBehindCheck() throws Exception {
        // Skips the license check so that the parameter checks are reached.
        verifier.verified = true;
        String good = new File(tmp.getRoot(), "new/sub/out.mp4").getPath();
        // The parent of this path is a regular file made by newFile, so no directory can be
        // created for it, which gives 6.
        String bad = new File(tmp.newFile("file"), "out.mp4").getPath();
        String[] src = {"in.mp4"};

        // Code 5 covers a null para, a para without a source, null or empty file paths, and a null
        // output path.
        assertEquals(5, impl.VODProcess(null));
        TranscodePara para = new TranscodePara();
        para.setOut(para(src, good).getOut());
        assertEquals(5, impl.VODProcess(para));
        assertEquals(5, impl.VODProcess(para(null, good)));
        assertEquals(5, impl.VODProcess(para(new String[0], good)));
        assertEquals(5, impl.VODProcess(para(src, null)));
        assertEquals(6, impl.VODProcess(para(src, bad)));
        // Only "not 6" is asserted, because in.mp4 does not exist, so the run's later result is
        // not fixed here; the missing parent folders new/sub are still created, as the next line
        // checks.
        assertNotEquals(6, impl.VODProcess(para(src, good)));
        assertTrue(new File(good).getParentFile().isDirectory());

        assertEquals(5, impl.videoReverse(null));
        assertEquals(5, impl.videoReverse(reversePara(null)));
        assertEquals(6, impl.videoReverse(reversePara(bad)));
    }

    /**
     * Either argument may be null, so the helper can build the incomplete inputs that the checks
     * must refuse.
     */
    private static TranscodePara para(String[] files, String outPath) {
        TranSource source = new TranSource();
        source.setFilePaths(files);
        TranOut out = new TranOut();
        out.setFilePath(outPath);
        TranscodePara para = new TranscodePara();
        para.setSource(source);
        para.setOut(out);
        return para;
    }

    private static VideoReversePara reversePara(String outPath) {
        VideoReversePara para = new VideoReversePara();
        para.setFileInPath("in.mp4");
        para.setFileOutPath(outPath);
        return para;
    }
}
