/*
 * Checks YahooCheck.reflectSetting, which takes the dialog's ten code and count rows plus the
 * proxy switch, host and port, and returns whether it accepted them. Accepted input is written to
 * s.properties in the working directory, where saved() reads it back. Refused input must leave
 * both that file and the object's properties untouched.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The settings rules of the dialog's 設定を反映 button, through YahooCheck.reflectSetting. */
class ReflectSettingTest {

	/**
	 * Pads the rows to the dialog's ten with empty strings, because copyOf pads with null. For
	 * example, rows("7203.t") gives "7203.t" followed by nine "". More than ten arguments makes
	 * the fill range invalid, so it throws.
	 */
	private static String[] rows(String... filled) {
		String[] r = Arrays.copyOf(filled, 10);
		Arrays.fill(r, filled.length, 10, "");
		return r;
	}

	static Properties saved() throws Exception {
		Properties p = new Properties();
		try (Reader r = new FileReader("s.properties")) {
			p.load(r);
		}
		return p;
	}

	/**
	 * Row one has a count but no code, so it is dropped. " 7203.T " becomes stock.code1 as
	 * "7203.t", and 6758.t moves up to code2 with its empty count saved as "0".
	 */
	@Test
	void savesFilledRowsRenumberedWithTrimmedLowerCaseCodes() throws Exception {
		// The proxy points at a closed port, so the refresh after saving fails at once.
		assertTrue(new YahooCheck().reflectSetting(rows("", " 7203.T ", "", "6758.t"), rows("5", " 100 ", "", ""),
				true, " localhost ", " 1 "));

		Properties p = saved();
		assertEquals("7203.t", p.getProperty("stock.code1"));
		assertEquals("100", p.getProperty("stock.num1"));
		assertEquals("6758.t", p.getProperty("stock.code2"));
		assertEquals("0", p.getProperty("stock.num2"));
		assertNull(p.getProperty("stock.code3"));
		assertEquals("true", p.getProperty("http.proxySet"));
		assertEquals("localhost", p.getProperty("http.proxyHost"));
		assertEquals("1", p.getProperty("http.proxyPort"));
	}

	@Test
	void refusalsLeaveTheFileAndTheLiveSettingsAsTheyWere() throws Exception {
		YahooCheck app = new YahooCheck();
		assertTrue(app.reflectSetting(rows("7203.t"), rows("100"), true, "localhost", "1"));
		byte[] before = Files.readAllBytes(Path.of("s.properties"));
		// This is a copy, so the final check compares against the settings as they stood after the
		// accepted save.
		Properties live = (Properties) app.getProperties().clone();

		assertFalse(app.reflectSetting(rows("7203"), rows("100"), false, "", ""), "code without market");
		assertFalse(app.reflectSetting(rows("7203.t"), rows("-1"), false, "", ""), "negative count");
		assertFalse(app.reflectSetting(rows("7203.t"), rows("百"), false, "", ""), "non-numeric count");
		// With the proxy on, a host and a port are required even when no stocks are given. A blank
		// port counts as missing.
		assertFalse(app.reflectSetting(rows(), rows(), true, "", "8080"), "proxy without host");
		assertFalse(app.reflectSetting(rows(), rows(), true, "localhost", " "), "proxy without port");

		assertArrayEquals(before, Files.readAllBytes(Path.of("s.properties")));
		assertEquals(live, app.getProperties(), "the checks go on with the saved stocks");
	}

	@Test
	void proxyIsUsedOnlyWhileSwitchedOn() throws Exception {
		YahooCheck app = new YahooCheck();
		assertTrue(app.reflectSetting(rows(), rows(), true, "localhost", "1"));
		assertEquals("localhost", System.getProperty("http.proxyHost"));

		// Switching the proxy off sets the system property to an empty string, while the file
		// keeps the host.
		assertTrue(app.reflectSetting(rows(), rows(), false, "localhost", "1"));
		assertEquals("", System.getProperty("http.proxyHost"));
		assertEquals("localhost", saved().getProperty("http.proxyHost"));
	}
}
