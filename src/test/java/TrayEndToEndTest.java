/*
 * Runs the whole program against a local HTTP quote server started from stubs/QuoteServer.java,
 * with s.properties pointing the program's proxy at it. The @BeforeAll method writes the quotes
 * and settings, waits for the server's port and starts main on a daemon thread. The tests then
 * poll the system tray for the icon and read its popup menu. Both tests share one running program
 * and run in order, because the second changes the settings the first reads.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program as main starts it, in a display with a tray, reading quotes through its proxy setting
 * from the stand-in in stubs/.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayEndToEndTest {

	private static Process quoteServer;

	@BeforeAll
	static void startStandInAndProgram() throws Exception {
		String base = System.getProperty("basedir");
		Files.copy(Path.of(base, "ch.png"), Path.of("ch.png"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(Path.of("quotes.properties"), "7203.t=トヨタ,3350,2150\n6758.t=ソニー,2990,3000\n"
				+ "9984.t=ソフトバンク,8960,8960\n8306.t=三菱UFJ,1875,1830\n");
		int port;
		// Port 0 lets the system pick a free port. The socket is closed at once so the server can
		// bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		quoteServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				Path.of(base, "stubs", "QuoteServer.java").toString(), "" + port, "quotes.properties")
				.inheritIO().start();
		// Polls 300 times, 100 ms apart, then rethrows the last failure.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", port)) {
				break;
			} catch (Exception notYet) {
				if (i == 300) throw notYet;
				Thread.sleep(100);
			}
		}

		// Code 1 is saved as "7203" without a market suffix, yet the first test expects the 7203.t
		// quote on its row.
		Files.writeString(Path.of("s.properties"), "http.proxySet=true\nhttp.proxyHost=localhost\nhttp.proxyPort=" + port
				+ "\nstock.code1=7203\nstock.num1=100\nstock.code2=6758.t\nstock.num2=200\nstock.code3=9984.t\nstock.num3=50\n");
		Thread main = new Thread(() -> YahooCheck.main(new String[0]));
		main.setDaemon(true);
		main.start();
	}

	@AfterAll
	static void stopStandIn() {
		quoteServer.destroy();
	}

	private static TrayIcon icon() throws Exception {
		for (int i = 0; i < 300; i++) {
			TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
			if (icons.length > 0 && icons[0].getPopupMenu() != null) {
				return icons[0];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no tray icon with a menu");
	}

	private static List<String> items(PopupMenu menu) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			labels.add(menu.getItem(i).getLabel());
		}
		return labels;
	}

	private static JButton button(Container c, String label) {
		for (Component k : c.getComponents()) {
			JButton b = k instanceof JButton && label.equals(((JButton) k).getText()) ? (JButton) k
					: k instanceof Container ? button((Container) k, label) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	@Order(1)
	void startListsEachStockAndTheTotalInTheTrayMenu() throws Exception {
		TrayIcon icon = icon();
		// Each row shows the price, the change with its percent of the previous close, and the
		// change times the count. トヨタ is 3350−2150 = 1200, 1200/2150 = 55.81%, and ×100 = 120000.
		// ソニー is −10×200 = −2000, and the unchanged ソフトバンク shows --- and 0, so the total is
		// 118000.
		assertEquals(List.of("合計 : 118000", "[トヨタ] 3,350 : 1200 (55.81%) : 120000",
				"[ソニー] 2,990 : -10 (0.33%) : -2000", "[ソフトバンク] 8,960 : --- : 0"), items(icon.getPopupMenu()));
		assertTrue(icon.getToolTip().startsWith("合計 : 118000"));
	}

	@Test
	@Order(2)
	void doubleClickOpensSettingsThatSaveAndRefreshTheMenu() throws Exception {
		TrayIcon icon = icon();
		MouseEvent doubleClick = new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 2, false,
				MouseEvent.BUTTON1);
		// Calls the icon's first mouse listener on the event thread with a two-click event.
		EventQueue.invokeAndWait(() -> icon.getMouseListeners()[0].mouseClicked(doubleClick));
		SettingDialog dialog = (SettingDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof SettingDialog && w.isVisible()).findFirst().get();
		assertEquals("6758.t", dialog.meigara[1].getText());
		assertEquals("50", dialog.kazu[2].getText());

		EventQueue.invokeAndWait(() -> {
			dialog.meigara[3].setText("8306.t");
			dialog.kazu[3].setText("10");
			button(dialog.getContentPane(), "設定を反映").doClick();
		});
		assertEquals("8306.t", ReflectSettingTest.saved().getProperty("stock.code4"));
		List<String> labels = items(icon.getPopupMenu());
		// 8306.t gains 1875−1830 = 45, and 45×10 = 450, so the total becomes 118450. Index 4 is
		// the fourth stock's row, after the total.
		assertEquals("合計 : 118450", labels.get(0));
		assertEquals("[三菱UFJ] 1,875 : 45 (2.46%) : 450", labels.get(4));

		byte[] file = Files.readAllBytes(Path.of("s.properties"));
		PopupMenu menu = icon.getPopupMenu();
		// Uses invokeLater so the test thread stays free to find and close the refusal. 9432 has
		// no market suffix.
		EventQueue.invokeLater(() -> {
			dialog.meigara[4].setText("9432");
			button(dialog.getContentPane(), "設定を反映").doClick();
		});
		JDialog refusal = null;
		for (int i = 0; refusal == null && i < 100; i++) {
			Thread.sleep(100);
			refusal = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog
					&& w.isVisible() && w.getOwner() == dialog).findFirst().orElse(null);
		}
		assertTrue(refusal != null, "the refusal is shown");
		JDialog shown = refusal;
		EventQueue.invokeAndWait(shown::dispose);
		// This empty task lets anything queued by dispose run before the file and menu are
		// checked.
		EventQueue.invokeAndWait(() -> { });
		assertArrayEquals(file, Files.readAllBytes(Path.of("s.properties")));
		// The same menu object shows that the refused save did not rebuild the menu.
		assertSame(menu, icon.getPopupMenu());
	}
}
