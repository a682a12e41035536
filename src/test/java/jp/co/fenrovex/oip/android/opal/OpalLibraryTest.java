/*
 * Robolectric tests that call the library's helpers directly and check what they produce. The
 * helpers covered are image conversion into paper-sized JPEG bands listed in a text file, the
 * rotation an image list keeps, log text, clearing a PDF password, writing path lists, the
 * locale-based default page size, an XML write and read round trip, and Iconv charset conversion.
 * Each test builds its own objects, so no state is shared between tests. The exceptions are the
 * AppUtil initialisation, which the conversion test needs before converting, and the default
 * locale, which one test changes and then restores.
 */
package jp.co.fenrovex.oip.android.opal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.co.fenrovex.android.print.plugin.OipPrinterTest;
import jp.co.fenrovex.oip.android.opal.image.ImageList;
import jp.co.fenrovex.oip.android.opal.image.ImageSourceUtil;
import jp.co.fenrovex.oip.android.opal.imaging.renderer.PrintImageConverter;
import jp.co.fenrovex.oip.android.opal.log.AppLog;
import jp.co.fenrovex.oip.android.opal.printer.OpalDevice;
import jp.co.fenrovex.oip.android.opal.printer.settings.OpalPrintSetting;
import jp.co.fenrovex.oip.android.opal.printer.settings.key.SettingPageSizeType;
import jp.co.fenrovex.oip.android.opal.util.AppUtil;
import jp.co.fenrovex.oip.android.opal.util.Iconv;
import jp.co.fenrovex.oip.android.opal.util.XmlReader;
import jp.co.fenrovex.oip.android.opal.util.XmlWriter;

/** The opal library calls: image conversion, default page size, XML and charset helpers. */
@RunWith(RobolectricTestRunner.class)
public class OpalLibraryTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards, so generated images and list
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertToPaperSizeGivesPaperSizedJpegBandsThenDeletesThem() throws Exception {
        // Runs once, before the loop, so the jpg and png conversions both happen after the same
        // AppUtil initialisation with the Robolectric application.
        AppUtil.initializeOnSplashSurfaceAttach(RuntimeEnvironment.getApplication());
        for (String format : new String[] {"jpg", "png"}) {
            File image = OipPrinterTest.image(tmp, "in." + format, format, 300, 200);
            // The assertions below expect every band to be 1200 wide and the heights to add up to
            // 1650, so the 300x200 input is scaled to this page size.
            PrintImageConverter converter = new PrintImageConverter(1200, 1650, 1200, 1650, false);
            File list = new File(converter.convertToPaperSize(image.getPath(), false));
            // The returned path is a text list of band files, kept in a directory named
            // printsource.
            assertEquals("printsource", list.getParentFile().getName());

            List<File> bands = new ArrayList<>();
            int height = 0;
            // Each line of the list is the path of one band, and the bands stack down the page.
            for (String line : Files.readAllLines(list.toPath())) {
                File band = new File(line);
                bands.add(band);
                byte[] data = Files.readAllBytes(band.toPath());
                // The first two bytes read big-endian must be FF D8, the JPEG start marker, so
                // even the png input comes out as JPEG bands.
                assertEquals(0xFFD8, (data[0] & 0xFF) << 8 | (data[1] & 0xFF));
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Fills only outWidth and outHeight without decoding any pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(line, bounds);
                assertEquals(1200, bounds.outWidth);
                height += bounds.outHeight;
            }
            // The format is the failure message, so a failure names the input. Any split passes if
            // it sums to 1650, for example two bands of 825.
            assertEquals(format, 1650, height);

            // Must remove both the list and every band it named; the band paths were saved earlier
            // because the list is gone afterwards.
            converter.deleteTempFiles();
            assertFalse(list.exists());
            for (File band : bands) {
                assertFalse(band.exists());
            }
        }
    }

    @Test
    public void anImageListKeepsTheRotationItsSourceWasMadeWith() throws Exception {
        File image = OipPrinterTest.image(tmp, "turned.jpg", "jpg", 30, 20);
        ImageList images = new ImageList();
        // A rotation of 90 is given when the source is made; getRotation on the stored image must
        // report that same 90.
        assertTrue(images.addImage(ImageSourceUtil.createSource(image, 90, false, false)));
        assertEquals(90, images.getImage(0).getRotation());
    }

    @Test
    public void aMethodLogWithoutAMessageLogsTheDefaultText() {
        // With a null message, the last entry ShadowLog captured must end with the default text
        // "method call".
        AppLog.logMethodTagged(10, this, "run", null);
        assertTrue(ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg.endsWith("method call"));
    }

    @Test
    public void thePdfPasswordCanBeClearedWithNull() {
        OpalDevice device = new OpalDevice("127.0.1.1", "127.0.1.1", "00:AA:BB:CC:01:01", "OIP-500",
                "FAMILY-DUPLEX", "FAMILY-DUPLEX", "");
        device.setPrintMode(1);
        OpalPrintSetting settings = new OpalPrintSetting(device);
        assertTrue(settings.setValue("PdfPassword", "secret"));
        // Setting null is accepted (true) and clears the value, so getValue then gives null rather
        // than the old "secret".
        assertTrue(settings.setValue("PdfPassword", null));
        assertNull(settings.getValue("PdfPassword"));
    }

    @Test
    public void writeToTextWritesOnePathALineAndNothingForNoList() throws Exception {
        File text = new File(tmp.getRoot(), "list.txt");
        assertTrue(PrintImageConverter.writeToText(Arrays.asList("/a/1", "/b/2"), text.getPath()));
        assertEquals(Arrays.asList("/a/1", "/b/2"), Files.readAllLines(text.toPath()));
        // A null list gives false, and the file written above no longer exists at that path
        // afterwards.
        assertFalse(PrintImageConverter.writeToText(null, text.getPath()));
        assertFalse(text.exists());
    }

    @Test
    public void defaultPageSizeIsLetterOnlyInTheUs() {
        // The default locale is saved and restored in finally, so other tests in the same JVM keep
        // the original default.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("Letter", SettingPageSizeType.getDefaultPageSize());
            Locale.setDefault(Locale.GERMANY);
            assertEquals("A4", SettingPageSizeType.getDefaultPageSize());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void xmlWriterOutputReadsBackWithXmlReader() throws Exception {
        XmlWriter writer = new XmlWriter();
        assertTrue(writer.startDocument("1.0", "UTF-8", true));
        writer.startElement("job");
        writer.startElement("name");
        // The ampersand must be escaped on writing and unescaped on reading to come back
        // unchanged.
        writer.writeTextContent("photo & text");
        writer.endElement();
        writer.startElement("copies");
        writer.writeTextContent("2");
        writer.endElement();
        // This second, empty copies element still counts: there are 2 copies and 3 children in
        // all.
        writer.startElement("copies");
        writer.endElement();
        writer.endDocument();

        XmlReader reader = new XmlReader();
        assertTrue(reader.openXml(new String(writer.getXmlSource(), StandardCharsets.UTF_8)));
        // A null name counts every child of job: name, copies and copies, which makes 3.
        assertEquals(3, reader.getChildNodeCount(null));
        assertEquals(2, reader.getChildNodeCount("copies"));
        assertEquals("photo & text", reader.getValue("name", 0));
        // These expectations fit an index counted over all of job's children (name at 0, copies at
        // 1), not over same-named ones: "name" at index 1 gives null.
        assertEquals("2", reader.getValue("copies", 1));
        assertNull(reader.getValue("name", 1));
        // With no name element at index 5, the given default "none" is returned instead of null.
        assertEquals("none", reader.getValue("name", 5, "none"));
        assertTrue(reader.moveCursorChild("name"));
        // Once the cursor is inside name, copies is not its child, so the move fails;
        // moveCursorParent goes back to job, where copies is found.
        assertFalse(reader.moveCursorChild("copies"));
        assertTrue(reader.moveCursorParent());
        assertTrue(reader.moveCursorChild("copies"));
        // Input that cannot be parsed returns false.
        assertFalse(reader.openXml("<broken"));

        // The bytes are in the charset that the declaration names.
        XmlWriter sjis = new XmlWriter();
        assertTrue(sjis.startDocument("1.0", "Shift_JIS", true));
        sjis.startElement("name");
        sjis.writeTextContent("あい");
        sjis.endDocument();
        // Only decoding as Shift_JIS yields both the declaration and the text, which proves the
        // bytes follow the declared charset.
        String text = new String(sjis.getXmlSource(), "Shift_JIS");
        assertTrue(text, text.contains("encoding=\"Shift_JIS\"") && text.contains("<name>あい</name>"));
    }

    @Test
    public void iconvConvertsCutsAtTheTerminatorAndKeepsTheByteLimit() throws Exception {
        byte[] sjis = "あい;う".getBytes("Shift_JIS");
        // With a limit of 0 the whole text before the ";" terminator is kept, and "う" after it is
        // dropped.
        assertArrayEquals("あい".getBytes(StandardCharsets.UTF_8),
                Iconv.encodeString(sjis, "Shift_JIS", "UTF-8", 0, ";"));
        // A character that would pass the limit is dropped whole: "あい" is 6 bytes in UTF-8.
        assertArrayEquals("あ".getBytes(StandardCharsets.UTF_8),
                Iconv.encodeString(sjis, "Shift_JIS", "UTF-8", 5, ";"));
        // The same charset on both sides returns the input as it is.
        assertArrayEquals(sjis, Iconv.encodeString(sjis, "Shift_JIS", "Shift_JIS", 1, ";"));
        // Empty input and an unknown charset name both give null rather than an exception.
        assertNull(Iconv.encodeString(new byte[0], "UTF-8", "Shift_JIS", 0, null));
        assertNull(Iconv.encodeString(sjis, "no-such-charset", "UTF-8", 0, null));
    }
}
