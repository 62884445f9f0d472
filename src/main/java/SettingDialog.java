/*
 * Builds a Swing settings window for up to ten stock rows (code and share count) and an HTTP
 * proxy, with fields prefilled from the Properties held by the YahooCheck owner. The constructor
 * only sets up the window and keeps that Properties object. addParts must run next: it creates
 * every field, fills it from keys stock.codeN, stock.numN (N from 1) and http.proxy*, and wires
 * both buttons. Both buttons go to one listener. The apply button hands the raw field text to
 * reflectSetting, and the other button calls closeApp.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class SettingDialog extends JDialog implements ActionListener {
	
	/**
	 * Array slot i holds row i+1 in the property numbering, and the same holds for meigara and
	 * kazu.
	 */
	JPanel[] panel = new JPanel[10]; 
	JTextField[] meigara = new JTextField[10]; 
	JTextField[] kazu = new JTextField[10];
	
	JCheckBox chkbox;
	
	JTextField prxhost;
	JTextField prxport;
	
	ImageIcon icon;
	YahooCheck con;
	
	Properties p;

	/**
	 * Only the window frame is set up here; the field arrays stay empty until addParts runs, so
	 * addParts must come before the dialog is shown or a button is pressed.
	 */
	public SettingDialog(YahooCheck con) {
		super();
		icon = new ImageIcon("ch.png");
		this.setSize(380, 450);
		this.setTitle("設定");
		setIconImage(icon.getImage());
		this.con = con;
		
		// This keeps the owner's Properties reference as it stands now, and it is read only in
		// addParts to prefill the fields.
		p = con.getProperties();
	}
	
	public void addParts() {
		
		JComponent panel1 = new JPanel();
		// There are eleven grid rows: ten stock rows and the hint label below them.
		panel1.setLayout(new GridLayout(11,1));

		for (int i = 0; i < 10; i++) {
			panel[i] = new JPanel();
			panel[i].setLayout(new FlowLayout());
			JLabel ml = new JLabel("銘柄");
			meigara[i] = new JTextField(10);
			JLabel kl = new JLabel("株数");
			kazu[i] = new JTextField(10);
			panel[i].add(ml);
			panel[i].add(meigara[i]);
			panel[i].add(kl);
			panel[i].add(kazu[i]);
			
			panel1.add(panel[i]);
		}
		JLabel l = new JLabel("<html>銘柄例:7203.t<br>  東証.t,JASDAQ.q,大証.o,名古屋.n,札幌.s,福岡.f,ヘラクレス.j</html>");
		panel1.add(l);
		
		// Property index i fills array slot i-1. A missing code key leaves that row blank, so the
		// stored numbering decides which rows appear filled.
		for (int i = 1; i <= 10; i++) {
			if (p.containsKey("stock.code" + i)) {
				meigara[i-1].setText(p.getProperty("stock.code" + i));
				kazu[i-1].setText(p.getProperty("stock.num" + i));
			}
		}
		
		JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayout(3,1));

		if (p.containsKey("http.proxySet")) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other stored
			// value leaves the box unchecked.
			boolean b = Boolean.valueOf(p.getProperty("http.proxySet")); 
			chkbox = new JCheckBox("プロキシサーバ経由で接続",b);
		}else {
			chkbox = new JCheckBox("プロキシサーバ経由で接続",false);
		}
		
		panel2.add(chkbox);
		
		JPanel phost = new JPanel();
		JLabel hl = new JLabel("プロキシサーバ");
		prxhost = new JTextField(20);
		phost.add(hl);
		phost.add(prxhost);
		panel2.add(phost);
		if (p.containsKey("http.proxyHost")) {
			prxhost.setText(p.getProperty("http.proxyHost"));
		}
		
		JPanel pport = new JPanel();
		JLabel pl = new JLabel("プロキシポート");
		prxport = new JTextField(20);
		pport.add(pl);
		pport.add(prxport);
		panel2.add(pport);
		if (p.containsKey("http.proxyPort")) {
			prxport.setText(p.getProperty("http.proxyPort"));
		}
		
		JTabbedPane tabbedPane = new JTabbedPane();

        tabbedPane.addTab("銘柄", null, panel1, "Does nothing");

        tabbedPane.addTab("プロキシ", null, panel2, "Does nothing");

		Container container = this.getContentPane();

		container.setLayout(new BorderLayout());
		
		container.add(tabbedPane);
		
		JPanel sp = new JPanel();
		sp.setLayout(new GridLayout(2,1));
		
		JButton button = new JButton("設定を反映");
		JButton button2 = new JButton("アプリ終了");

		sp.add(button);
		sp.add(button2);
		// Both buttons share this listener, and actionPerformed tells them apart by their label
		// text.
		button.addActionListener(this);
		button2.addActionListener(this);
		container.add(sp,BorderLayout.SOUTH);
		
		this.setResizable(false);

	}

	public void actionPerformed(ActionEvent ev) {
		// A JButton's default action command is its label, so this match depends on the apply
		// button's text; renaming that button would send its clicks to the exit branch.
		if (ev.getActionCommand().equals("設定を反映")) {

			String[] com = new String[10];
			String[] num = new String[10];
			for (int i = 0; i < 10; i++) {
				com[i] = meigara[i].getText();
				num[i] = kazu[i].getText();
			}

			boolean b = chkbox.isSelected();
			String proxy = prxhost.getText();
			String port = prxport.getText();

			// Rows are passed in screen order. Blank rows are dropped by the receiver, and a refusal
			// is told to the user.
			if (!con.reflectSetting(com, num, b, proxy, port)) {
				JOptionPane.showMessageDialog(this, "設定に誤りがあるため反映できませんでした");
			}

		}else {
			// Any other command, which here is only the second button, shuts the application down.
			con.closeApp();
		}
		

	}
}
