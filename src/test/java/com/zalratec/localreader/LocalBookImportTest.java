/*
 * Writes a three-chapter text in several charsets to temporary files and checks the local-book
 * steps. importLocalBook stores the file as a LocalBook; importLocalBookChaptersExtra then sets
 * the charset and records chapters; LocalBookController reads both back. Listeners set one-element
 * flags that the shared await helper waits on. A separate test feeds bytes straight to
 * CharsetDetector and compares its first result for each charset, with and without a byte order
 * mark.
 */
package com.zalratec.localreader;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.zalratec.localreader.io.CharsetDetector;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.localreader.modal.LocalBookChapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local books: a TXT file imported as the scan screen imports it, then split into chapters as the reader asks. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookImportTest {
    /**
     * Each chapter begins with its title line, and every line ends with CRLF; the test reads a
     * title back as the text before the first '\r'.
     */
    private static final String[] CHAPTERS = {
            "第一章 河水\r\n　　那年春天河水很高。\r\n　　阿鱼拉起网，发现一片和手掌一样大的鳞片。\r\n　　他把鳞片带回了家。\r\n　　夜里鳞片发出微光。\r\n",
            "第二章 鳞片\r\n　　老先生把鳞片举到灯前。\r\n　　“这是从龙门上面来的。”他说。\r\n　　阿鱼不敢说话。\r\n　　窗外下起了雨。\r\n",
            "第三章 龙门\r\n　　雾遮住了山。\r\n　　山脚下立着一道红石门，门开着。\r\n　　阿鱼走了进去。\r\n　　门在他身后关上了。\r\n"};
    /**
     * The chapters are joined with nothing between them, so each chapter's bytes run from its
     * title to the next title, and together they cover the file except a leading mark.
     */
    private static final String TEXT = String.join("", CHAPTERS);

    /**
     * A fresh folder for each test; importAndSplit adds a subfolder per charset, so the two files
     * share a name but not a path.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void importedTextIsStoredAsABookSplitAtItsChapterTitles() throws Exception {
        // GBK, and UTF-16 with a byte order mark (two-byte newlines); the mark opens the first chapter's text.
        for (String[] c : new String[][] {{"GBK", ""}, {"UTF-16LE", "\uFEFF"}}) {
            importAndSplit(c[0], c[1]);
        }
    }

    private void importAndSplit(String charset, String mark) throws Exception {
        File txt = new File(dir.newFolder(charset), "龙门.txt");
        Files.write(txt.toPath(), (mark + TEXT).getBytes(charset));
        boolean[] imported = {false};
        new LocalBookImportTask().importLocalBook(Collections.singletonList(txt),
                new LocalBookImportTask.ImportLocalBookListener() {
                    @Override
                    public void onImportSuccess() {
                        imported[0] = true;
                    }

                    @Override
                    public void onImportFail(String error) {
                        fail(error);
                    }
                });
        await(() -> imported[0]);
        // The book is found by its file, and its name must be the file name without .txt.
        LocalBook book = LocalBookController.getInstance().getBookInDB(txt);
        assertEquals("龙门", book.getBname());
        // The status is expected to read 2 here and 0 once the chapter step below has run.
        assertEquals(2, book.getImportStatus());

        // The reader analyses a newly imported book before it shows it.
        boolean[] analysed = {false};
        // Only onImportPreAnalyze ends the wait; progress and success are ignored, so the chapter
        // rows are read as soon as pre-analysis is reported.
        new LocalBookImportTask().importLocalBookChaptersExtra(book, new LocalBookImportTask.ImportLocalBookChapterListener() {
            @Override
            public void onImportPreAnalyze() {
                analysed[0] = true;
            }

            @Override
            public void onImportProgress() {
            }

            @Override
            public void onImportSuccess() {
            }

            @Override
            public void onImportCancel(String error) {
                fail(error);
            }
        });
        await(() -> analysed[0]);
        // Reloaded by id, because the object from getBookInDB was read before the analysis.
        book = LocalBookController.getInstance().getBookByBid(book.getBid());
        // The stored charset name must match the one used for writing, letter for letter.
        assertEquals(charset, book.getCharset());
        assertEquals(0, book.getImportStatus());
        assertEquals(CHAPTERS.length, book.getTotalChapter());
        List<LocalBookChapter> chapters = LocalBookController.getInstance().getChaptersByBid(book.getBid());
        assertEquals(CHAPTERS.length, chapters.size());
        try (RandomAccessFile in = new RandomAccessFile(txt, "r")) {
            for (int i = 0; i < CHAPTERS.length; i++) {
                LocalBookChapter chapter = chapters.get(i);
                assertEquals(CHAPTERS[i].substring(0, CHAPTERS[i].indexOf('\r')), chapter.getTitle());
                // Offsets and lengths count bytes in the file, so each chapter is read raw and
                // decoded with the stored charset.
                byte[] bytes = new byte[(int) chapter.getLength()];
                in.seek(chapter.getStartOffset());
                in.readFully(bytes);
                assertEquals((i == 0 ? mark : "") + CHAPTERS[i], new String(bytes, book.getCharset()));
            }
        }
    }

    @Test
    public void charsetIsDetectedFromTheMarkOrTheBytes() throws Exception {
        // Each charset without and with a byte order mark; the text is a Chinese novel's, with CJK spaces.
        String[][] cases = {{"GBK", ""}, {"UTF-8", ""}, {"UTF-8", "\uFEFF"}, {"UTF-16LE", ""},
                {"UTF-16LE", "\uFEFF"}, {"UTF-16BE", ""}, {"UTF-16BE", "\uFEFF"}};
        String[] expected = new String[cases.length];
        String[] detected = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // The label names the case, for example "UTF-16BE with mark: ", so a mismatch shows
            // which case failed.
            String name = cases[i][0] + (cases[i][1].isEmpty() ? "" : " with mark") + ": ";
            byte[] bytes = (cases[i][1] + TEXT).getBytes(Charset.forName(cases[i][0]));
            expected[i] = name + cases[i][0];
            // Only the first entry of detectAllCharset's result is compared.
            detected[i] = name + new CharsetDetector().detectAllCharset(new ByteArrayInputStream(bytes))[0];
        }
        // All cases are detected before one array comparison, so a single run shows every case's
        // result side by side.
        assertArrayEquals(expected, detected);
    }

    /** The import runs on a background thread and answers through the main looper. */
}
