/*
 * A Swing window for driving TestServer, with fields for a file path, a rate with a bps/Kbps/Mbps
 * unit, and a port. "run server" passes the path, port and rate to the server thread and starts
 * it, and "apply" sends a new rate to the running server. Each component is built lazily by its
 * getter, which creates the widget once and returns the cached one afterwards. The chosen unit is
 * kept in selectedUnit, which the radio buttons' listener updates.
 */
package net.raltalio.bandWidth.test;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TestServerGUI extends JFrame {
	/**
	 * Stores the clicked button's action command. For these buttons that is their text, so it
	 * matches the unit names tested in getBandWidth.
	 */
	private final class UnitListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			selectedUnit = e.getActionCommand();
		}
	}
	private JButton btnApply = null;
	private JButton btnRun = null;
	private JPanel jContentPane = null;
	private JPanel jPanel = null;
	private JPanel jPanel1 = null;
	private JPanel jPanel2 = null;

	private JRadioButton rbBps = null;
	private JRadioButton rbKbps = null;
	private JRadioButton rbMbps = null;
	private JTextField txtBandWidth = null;
	private JTextField txtPath = null;
	private ButtonGroup group = null;
	private String selectedUnit;

	TestServer ts;
	public TestServerGUI() {
		super();
		initialize();
	}

	private JButton getBtnApply() {
		if (btnApply == null) {
			btnApply = new JButton();
			btnApply.setText("apply");
			btnApply.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					double bw = getBandWidth();
					ts.setBandWidth(bw);
				}
			});
		}
		return btnApply;
	}

	private JButton getBtnRun() {
		if(btnRun == null) {
			btnRun = new JButton();
			btnRun.setText("run server");
			btnRun.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// app is assigned in main only after the constructor returns, so this handler
					// relies on that having happened before the click.
					int port = Integer.parseInt(app.getTxtPort().getText());
					ts.setPort(port);
					ts.setFile(getFile());
					ts.setBandWidth(getBandWidth());
					// A Thread can be started only once, so each window runs the server at most
					// one time.
					ts.start();
				}

			});

		}
		return btnRun;
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridLayout gridLayout = new GridLayout();
			// Three rows: the path; the rate with its units and apply; then the port with run.
			gridLayout.setRows(3);
			jContentPane = new JPanel();
			jContentPane.setLayout(gridLayout);
			jContentPane.add(getJPanel(), null);
			jContentPane.add(getJPanel1(), null);
			jContentPane.add(getJPanel2(), null);
		}
		return jContentPane;
	}
	private JPanel getJPanel() {
		if (jPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.add(getTxtPath(), null);

		}
		return jPanel;
	}

	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(FlowLayout.LEFT);
			jPanel1 = new JPanel();
			jPanel1.setLayout(flowLayout1);
			jPanel1.add(getTxtBandWidth(), null);
			jPanel1.add(getRbMbps(), null);
			jPanel1.add(getRbKbps(), null);
			jPanel1.add(getRbBps(), null);
			jPanel1.add(getBtnApply(), null);
		}
		return jPanel1;
	}
	private JPanel getJPanel2() {
		if(jPanel2 == null) {
			jLabel = new JLabel();
			jLabel.setText("port");
			jPanel2 = new JPanel();
			jPanel2.add(jLabel, null);
			jPanel2.add(getTxtPort(), null);
			jPanel2.add(getBtnRun(), null);
		}
		return jPanel2;
	}

	private JRadioButton getRbBps() {
		if (rbBps == null) {
			rbBps = new JRadioButton();
			rbBps.setText("bps");
			rbBps.addActionListener(new UnitListener());
		}
		return rbBps;
	}
	private JRadioButton getRbKbps() {
		if (rbKbps == null) {
			rbKbps = new JRadioButton();
			rbKbps.setText("Kbps");
			// Kbps starts selected, which matches the initial selectedUnit set in initialize.
			rbKbps.setSelected(true);
			rbKbps.addActionListener(new UnitListener());
		}
		return rbKbps;
	}
	private JRadioButton getRbMbps() {
		if (rbMbps == null) {
			rbMbps = new JRadioButton();
			rbMbps.setText("Mbps");
			rbMbps.addActionListener(new UnitListener());
		}
		return rbMbps;
	}
	private JTextField getTxtBandWidth() {
		if (txtBandWidth == null) {
			txtBandWidth = new JTextField();
			txtBandWidth.setPreferredSize(new Dimension(30, 20));
		}
		return txtBandWidth;
	}
	private JTextField getTxtPath() {
		if (txtPath == null) {
			txtPath = new JTextField();
			txtPath.setText("ここにパスを入力");
			txtPath.setPreferredSize(new Dimension(200, 20));
		}
		return txtPath;
	}

	private void initialize() {
		this.setSize(300, 200);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Building the content pane runs every getter, so the radio-button fields read below are
		// non-null only after this line.
		this.setContentPane(getJContentPane());
		this.setTitle("JFrame");
		this.setVisible(true);
		selectedUnit = "Kbps";

		group = new ButtonGroup();
		group.add(rbBps);
		group.add(rbKbps);
		group.add(rbMbps);
		ts = new TestServer();
	}

	private JLabel jLabel = null;

	private JTextField txtPort = null;

	private static TestServerGUI app;
	private JTextField getTxtPort() {
		if(txtPort == null) {
			txtPort = new JTextField();
			txtPort.setText("80");
			txtPort.setPreferredSize(new Dimension(50, 20));
		}
		return txtPort;
	}
	public static void main(String[] args) {
		app = new TestServerGUI();
	}
	/**
	 * Reads the rate in the selected unit and returns bits per second. For example, 2.5 with Mbps
	 * gives 2500000, and 64 with Kbps gives 64000.
	 */
	private double getBandWidth() {
		double bw;
		try {
			bw = Double.parseDouble(txtBandWidth.getText());
		} catch (NumberFormatException e) {
			if (ts != null) {
				bw = ts.getBandWidth();
			}else {
				bw = 5;
			}
			txtBandWidth.setText(bw+"");
			// setSelected fires no action event, so selectedUnit is set here to keep the
			// fallback from being scaled.
			rbBps.setSelected(true);
			selectedUnit = "bps";
		}
		if(selectedUnit.equals("Mbps")) {
			bw = bw * 1000000;
		} else if (selectedUnit.equals("Kbps")) {
			bw = bw * 1000;
		}
		return bw;
	}
	private File getFile() {
		// A missing file is only logged here. Opening it in TestServer.run then throws
		// FileNotFoundException, which run catches and prints.
		File file = new File(getTxtPath().getText());
		if(! file.exists()) {
			System.err.println("not found");
		}
		return file;
	}

}
