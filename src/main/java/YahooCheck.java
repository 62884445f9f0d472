/*
 * Runs a system-tray stock monitor. main calls startApp, which loads s.properties into p, creating
 * the file with the proxy off if it is absent, and copies the proxy settings into system
 * properties. It then adds the tray icon and calls check every ten minutes. check fetches a quote
 * page for each configured stock and parses the first line holding the trade-price marker. It then
 * builds a popup menu and tooltip showing each stock's price change times its share count, plus
 * their total. Double-clicking the icon opens SettingDialog, whose apply button calls
 * reflectSetting. check and reflectSetting are synchronized because the polling thread and the
 * event thread share p, nums and total_diff.
 */
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

public class YahooCheck implements MouseListener
	
{
	
	private SettingDialog dialog;
	private YahooCheck connect;
	
	/**
	 * The dialog is built once; later calls only show it again, so its fields keep what was last
	 * typed rather than reloading from p.
	 */
	private void showSettingDialog() {
		if (dialog==null) {
			dialog = new SettingDialog(this);
			dialog.addParts();
		}
		
		dialog.setVisible(true);
	}
	
	public void mouseClicked(MouseEvent ev){
		try{
			// Only a left-button double click opens the settings, and any exception from opening
			// them is swallowed.
			if( ev.getButton()==MouseEvent.BUTTON1 && ev.getClickCount()==2 ){
				showSettingDialog();
			}
		}
			catch( Exception e ){
		}
	}

	public void mouseEntered(MouseEvent ev){
	}

	public void mouseExited(MouseEvent ev){
	}

	public void mousePressed(MouseEvent ev){
	}
	
	public void mouseReleased(MouseEvent ev){
	}

	private Properties p = new Properties();
	private int nums; // 登録銘柄数
	private TrayIcon icon;
	
	/**
	 * Stops startApp from entering a second polling loop.
	 */
	private boolean running = false;

 	/**
 	 * The code is appended unencoded as the query value, for example 7203.t.
 	 */
 	private String makeUrl(String stock) {
	 	return "http://quote.yahoo.co.jp/q?s=" + stock + "&d=t";
	 }
	
	private void loadFile() throws Exception{
		
		File f = new File("s.properties");
		
		if (!f.exists()) {
			PrintWriter pw = new PrintWriter(new FileWriter("s.properties"));
			pw.println("http.proxySet=false");
			pw.close();
		}
		
		FileReader fr = new FileReader("s.properties");
		
		p.load(fr);
		
		fr.close();
		
		// Host and port are taken from the file only when http.proxySet is true. Otherwise, or when
		// one is missing, it is set as an empty string, so any earlier system value is overwritten
		// and the connection is direct.
		if (p.containsKey("http.proxySet")) {
			boolean useProxy = Boolean.valueOf(p.getProperty("http.proxySet"));
			System.setProperty("http.proxySet",p.getProperty("http.proxySet",""));
			System.setProperty("http.proxyHost",useProxy ? p.getProperty("http.proxyHost","") : "");
			System.setProperty("http.proxyPort",useProxy ? p.getProperty("http.proxyPort","") : "");
		}

		// nums counts consecutive keys from stock.code1 and stops at the first gap. With codes 1,
		// 2 and 4 present, nums becomes 2 and code 4 is never checked.
		nums = 0;
		for( int i=1; p.containsKey("stock.code" + i); i++ ){
			
			nums = i;
			
			String code = p.getProperty("stock.code" + i);

			// 市場の指定がなければ東証とみなす
			if ( code.indexOf(".") == -1 ) {
				// The suffix is added only in memory; the file keeps the bare code.
				p.setProperty("stock.code"+i,code + ".t");
			}
		}
	}
	
	/**
	 * Returns false for a code lacking a market suffix, a share count that is not a non-negative
	 * integer, or a proxy enabled without host or port. The file is written only when all checks
	 * pass, and an empty count is stored as "0". The live settings are replaced only once the file
	 * is written.
	 */
	public synchronized boolean reflectSetting(String[] com, String[] num, boolean useProxy, String proxy, String port){

		// c and n are parallel lists, so index k of each belongs to the same accepted row.
		Vector c = new Vector();
		Vector n = new Vector();
		for (int i = 0; i < 10; i++) {
			String s = com[i];
			String t = num[i];

			// Lowercasing turns a suffix such as ".T" into ".t".
			s = s.toLowerCase();
			s = s.trim();
			t = t.trim();

			if (!s.equals("")) {

				if (s.indexOf(".") == -1) {
					return false;
				}

				// j starts at -1 so an unparsable count stays negative and is rejected. For
				// example, "abc" fails to parse and gives false, "-5" gives false, and "" becomes
				// "0".
				int j = -1;

				if (t.equals("")) {
					t = "0";
					j = 0;
				}

				try {
					j = Integer.parseInt(t);
				} catch (Exception e) {
				}

				if (j < 0) {
					return false;
				}

				c.add(s);
				n.add(t);
			}

		}

		// This local object shadows the field. Accepted rows are renumbered from 1 without gaps,
		// so filled rows 1 and 3 become stock.code1 and stock.code2, which keeps loadFile's
		// consecutive scan from stopping early.
		Properties p = new Properties();

		int j = 0;

		for (j = 0; j < c.size(); j++) {
			String cs = (String) c.get(j);
			String ns = (String) n.get(j);

			p.setProperty("stock.code" + (j + 1), cs);
			p.setProperty("stock.num" + (j + 1), ns);
		}

		String s = proxy.trim();
		String t = port.trim();

		
		if (useProxy == true) {
			
			p.setProperty("http.proxySet","true");
			
			if (s.equals("")) {
				return false;
			}
			
			if (t.equals("")) {
				return false;
			}

		}else{
			p.setProperty("http.proxySet","false");
		}

		// Host and port are stored even when the proxy is off, so they reappear in the dialog
		// later.
		p.setProperty("http.proxyHost", s);
		p.setProperty("http.proxyPort", t);

		try {
			FileOutputStream fos = new FileOutputStream("s.properties");
			p.store(fos, "設定ファイル");
			fos.close();

		} catch (Exception ex) {
			return false;
		}

		// loadFile reads the file just written back into the new object, applies the proxy and
		// suffix rules, and then check refreshes the menu. Errors here are swallowed and true is
		// still returned.
		this.p = p;
		try {
			loadFile();
			check();
		}
		catch( Exception e ){
		}

		return true;

	}

	private void startApp() throws Exception{
	
		loadFile();
		
		if( !running ){
			
			running = true;
			
			showTrayIcon();
			
			while( running ){
				check();
				// 1000 × 60 × 10 ms is 600000 ms, which is ten minutes.
				Thread.sleep( 1000L * 60 * 10 );
			}
		}
	}
	
	private void showTrayIcon() throws Exception{
		
		SystemTray tray = SystemTray.getSystemTray();
		
		icon 	= new TrayIcon( ImageIO.read(new File("ch.png")) );
	
		tray.add(icon);
		
		icon.addMouseListener(this);
		
	}
	
	private void unshowTrayIcon() throws Exception{
		SystemTray tray = SystemTray.getSystemTray();
		tray.remove(icon);
	}

	public void closeApp(){
		try{
			unshowTrayIcon();
			// This exits with status -1. If removing the icon throws, the exit call is skipped.
			System.exit(-1);
		}
		catch( Exception et ){
		}
		
	}
	
	private String parse(String s,int num) throws Exception{

    	String line = s;
    	// The stock name is the text after this HTML marker up to the next '<'.
    	String t = "<tr align=center><td colspan=7 class=chartbg height=30><table border=0 cellspacing=0 cellpadding=0><tr><td nowrap>&nbsp;<b>";
    	
    	String name = getValue(line,t);
    	
    	line = getRest(line,t);
    	line = getRest(line,"取引値<br>");

    	//valueline : 335<br><span class=yjm><font color=ff0020>前日比<br><font color=ff0020>-3 (0.89%)<br>
    	//grey line :  335<br><span class=yjm>前日比<br>---<br>

    	String val = getValue(line, "<b>"); // 取引値
    	line = getRest(line,"<b>");
    	
    	String val2 = getValue(line,"前日比<br>"); // grey
    	if (val2.equals("")) {
    		val2 = getValue(line,"<font color=ff0020>"); // value
    	}
    	
    	// diff is read from the text before the first space. "-3 (0.89%)" gives -3. "+1,200 (…)"
    	// loses its comma and plus sign and gives 1200. A decimal such as "-2.5" falls back to
    	// Double and is truncated to -2.
    	int diff = 0;

    	val2 = val2.replaceAll(",", "");
    	if (val2.indexOf("+") != -1 ) {
    		val2 = val2.substring(1,val2.length()); // + を削除
    	}

    	// Yen数字単位 抽出
    	int sp = val2.indexOf(" ");

    	if (val2.indexOf("---") != -1) {
    		diff = 0;
    	}else {
    		try {
    			diff = Integer.parseInt(val2.substring( 0 , sp));
    		}catch (NumberFormatException ex) {
    			diff = (int)Double.parseDouble(val2.substring( 0 , sp));
    		}
    	}

    	// This total is reset at the start of each check and summed over all stocks.
    	total_diff += diff * num;
    	
    	// With num = 100, this gives "[name] 335 : -3 (0.89%) : -300".
    	return "[" + name + "]" +
				" " + val + " : " +
				val2 + " : " + 
        		(diff * num);
	}
	
	private int total_diff = 0;
	PopupMenu menu = null;

	private synchronized void check() throws Exception{
		
		// The old menu is detached from the icon before a new one is built.
		if (menu != null) {
			icon.setPopupMenu(null);
		}
		
		menu = new PopupMenu("各銘柄の株価");
		
		Vector v = new Vector();
		
		StringBuffer sb = new StringBuffer();

	    total_diff = 0;
	    for( int i = 1; i <= nums; i++ ) {
	    	    
	    	String code = p.getProperty("stock.code" + i);
	    	// Each stock.numN must parse as an int, or check throws and the menu is not rebuilt.
	    	int num = Integer.parseInt( p.getProperty("stock.num" + i) );
	    	
	    	String u = makeUrl(code);
	    	
	    	URL url = new URL(u);
	    	
	    	HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
	    	urlconn.setRequestMethod("GET");
	    	// Redirects are not followed, so only the first response's body is read.
	    	urlconn.setInstanceFollowRedirects(false);
	    	urlconn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
	    	urlconn.connect();
	    	
	    	Map headers = urlconn.getHeaderFields();
	    	Iterator it = headers.keySet().iterator();
	    	while (it.hasNext()) {
	    		String s = (String) it.next();
	    	}

	    	BufferedReader reader =
	    		new BufferedReader(
	    			new InputStreamReader(urlconn.getInputStream(), "EUC-JP"));

	    	String line;
	    	String result;

	    	while (true) {
	    		line = reader.readLine();

	    		if (line == null) {
	    			break;
	    		}

	    		// 取引値を含む行だけを解析する
	    		if ( line.indexOf("取引値") != -1 ) {
	    			result = parse(line,num);

	    			sb.append(result);
	    			v.add(result);

	    			// Only the first matching line per stock is parsed; a page without it adds
	    			// nothing to the menu or the total.
	    			break;
	    		}

	    	}
	    			
	    	reader.close();
	    	urlconn.disconnect();

	    }

	    String s = "合計 : " + total_diff;

	    // The total comes first in the menu, followed by one item per stock in file order.
	    menu.add(new MenuItem("合計 : " + total_diff));
	    
	    for( int j=0; j<v.size(); j++ ){
	    	menu.add(new MenuItem((String)v.get(j)));
	    }
	    
	    icon.setPopupMenu(menu);

	    icon.setToolTip(s + "\n詳細:右クリック\n設定:ダブルクリック");

	}
	

	/**
	 * Returns the text between the end of the first pat and the next '<', or null if pat is
	 * absent. For example, "x<b>335<br>" with "<b>" gives "335".
	 */
	private String getValue(String orig, String pat) {
		int idx = orig.indexOf(pat);
		
		if (idx == -1) {
			return null;
		}
		
		String t = orig.substring(idx+pat.length(),orig.length());
		
		int idx2 = t.indexOf("<");
		return t.substring(0,idx2);
	}
	
	/**
	 * Returns the rest of the string from the '<' after pat, so the next search starts past the
	 * value getValue would return.
	 */
	private String getRest(String orig, String pat) {
		int idx = orig.indexOf(pat);
		
		if (idx == -1) {
			return null;
		}
		
		String t = orig.substring(idx+pat.length(),orig.length());
		
		int idx2 = t.indexOf("<");
		return t.substring(idx2,t.length());
	}
	
	public Properties getProperties(){
		return p;
	}
	
	public static void main(String[] args){
	  
		try{
			YahooCheck con = new YahooCheck();
			con.startApp();
		}
		catch( Exception e ){
			e.printStackTrace();
		}
	  }
	
}
