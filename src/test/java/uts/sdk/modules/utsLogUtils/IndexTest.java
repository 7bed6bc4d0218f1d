/*
 * Robolectric tests of the log utility reached from JS. They cover saving this process's logcat
 * lines into files in the log directory, the switch that disables saving, and refusing file names
 * that leave that directory. They also cover the size check for rolling to a new file, deleting
 * dated logs past seven days, and printing to the console. setUp gives UTS the application context
 * and turns saving on, so each test starts enabled unless it switches saving off.
 */
package uts.sdk.modules.utsLogUtils;

import static org.junit.Assert.*;

import io.dcloud.uts.UTSAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    File dir;

    @Before
    public void setUp() {
        UTSAndroid.INSTANCE.setAppContext(RuntimeEnvironment.getApplication());
        dir = new File(IndexKt.getLogFilePath());
        IndexKt.setEnableSaveLogByJs(true);
    }

    /**
     * Joins every file in the log directory, so the checks do not depend on which file a line went
     * to.
     */
    String logs() throws Exception {
        StringBuilder all = new StringBuilder();
        for (File file : dir.listFiles()) all.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        return all.toString();
    }

    @Test
    public void startLogWorkSavesOnlyThisProcessLines() throws Exception {
        // The pid is set to match the second line, so only that line belongs to this process.
        ShadowProcess.setPid(4242);
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")),
                "12-17 10:00:00.000 I/App(  777): drop\n12-17 10:00:00.001 I/App( 4242): keep\n".getBytes());
        IndexKt.startLogWorkByJs();
        // Reading runs in the background, and this waits up to about ten seconds for the kept line
        // to land.
        for (int i = 0; i < 100 && !logs().contains("keep"); i++) Thread.sleep(100);
        IndexKt.stopLogWorkByJs();
        // Saved lines end with CRLF, and the other process's line is never written.
        assertTrue(logs().contains("I/App( 4242): keep\r\n"));
        assertFalse(logs().contains("drop"));
        assertFalse(IndexKt.getTimerFlag());
        // the next line ends the reading, and with it the logcat process
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), "x\n".getBytes(), StandardOpenOption.APPEND);
        // Waits for the child process to exit once the reading has ended.
        for (int i = 0; i < 100 && ProcessHandle.current().children().count() > 0; i++) Thread.sleep(100);
        assertEquals(0, ProcessHandle.current().children().count());
    }

    @Test
    public void disabledSavingMakesStartDoNothing() {
        IndexKt.setEnableSaveLogByJs(false);
        IndexKt.startLogWorkByJs();
        // With saving off, neither the reading nor the timer is started.
        assertFalse(IndexKt.getReadeLogFlag() || IndexKt.getTimerFlag());
    }

    @Test
    public void writeToFileRefusesNamesOutsideTheLogDir() {
        // A name with '../' is refused, while a plain name is written inside the log directory.
        IndexKt.writeToFileByJs("x", "../out log.txt");
        IndexKt.writeToFileByJs("y", "in log.txt");
        assertFalse(new File(dir.getParentFile(), "out log.txt").exists());
        // The one-character message gives 3 bytes, which fits the CRLF ending added to each write.
        assertEquals(3, new File(dir, "in log.txt").length());
    }

    @Test
    public void filesRollOverPastFourMegabytes() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "big log.txt"), "rw")) {
            big.setLength(5 * 1024 * 1024);
        }
        IndexKt.writeToFileByJs("y", "small log.txt");
        // A 5 MiB file is over the limit and a small one is under it.
        assertTrue(IndexKt.checkFileMaxLimit("big log.txt"));
        assertFalse(IndexKt.checkFileMaxLimit("small log.txt"));
    }

    @Test
    public void checkExpireFileDeletesLogsOlderThanSevenDays() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String eightDaysAgo = day.format(new Date(System.currentTimeMillis() - 8 * 86400000L));
        String sevenDaysAgo = day.format(new Date(System.currentTimeMillis() - 7 * 86400000L));
        IndexKt.writeToFileByJs("x", eightDaysAgo + " 1200_0 log.txt");
        IndexKt.writeToFileByJs("x", sevenDaysAgo + " 1200_0 log.txt");
        IndexKt.writeToFileByJs("x", eightDaysAgo + " notes.txt");
        // Of the files from eight days ago, only the one in the log name form is deleted, and the
        // seven-day-old log stays.
        IndexKt.checkExpireFileByJs();
        assertFalse(new File(dir, eightDaysAgo + " 1200_0 log.txt").exists());
        assertTrue(new File(dir, sevenDaysAgo + " 1200_0 log.txt").exists());
        assertTrue(new File(dir, eightDaysAgo + " notes.txt").exists());
    }

    @Test
    public void logByJsPrintsTheMessage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        IndexKt.logByJs("hello");
        // System.out is restored before asserting, so later output goes back to the console.
        System.setOut(out);
        // The message is printed after the plugin prefix '这是uts插件: '.
        assertEquals("这是uts插件: hello", printed.toString("UTF-8").trim());
    }
}
