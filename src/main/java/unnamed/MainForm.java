/*
 * Builds a Swing window with two tree-and-log pairs and a row of buttons, and lets other threads
 * append text lines to either log. AddGuiLogRecord and AddRacksLogRecord both go through
 * AddListRecord, which reads the shared volatile b_lists_running flag on the caller's thread and
 * then hands the append to the event dispatch thread. The Start and Stop lists buttons only flip
 * that flag, so while stopped, new records are dropped rather than queued. The constructor must
 * run $$$setupUI$$$ before binding the list models, because the lists do not exist until then.
 */
package unnamed;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class MainForm {
    private JPanel panel_main;
    private JTree tree_gui;
    private JList list_gui_log;
    private JScrollPane scrollPane_gui_log;
    private JScrollPane scrollPane_gui_tree;
    private JButton button_start;
    private JButton button_stop_list;
    private JButton button3;
    private JButton button4;
    private JTree tree_racks;
    private JScrollPane scrollPane_racks_log;
    private JList list_racks_log;
    private JScrollPane scrollPane_racks_tree;

    /**
     * Backing models for the two log lists; they are changed only inside invokeLater tasks, which
     * keeps Swing model changes on the event dispatch thread.
     */
    private DefaultListModel<String> model_gui_log = new DefaultListModel<>();
    private DefaultListModel<String> model_racks_log = new DefaultListModel<>();
    // "Stop lists" clears it and "Start" sets it again; the journals are written either way
    private volatile boolean b_lists_running = true;

    public MainForm() {
        $$$setupUI$$$();
        // Replaces the model each JList was created with by these shared models, so later appends
        // show up in the visible lists.
        list_gui_log.setModel(model_gui_log);
        list_racks_log.setModel(model_racks_log);

        button_start.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                b_lists_running = true;
            }
        });

        button_stop_list.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                b_lists_running = false;
            }
        });

    }

    /**
     * Shows a line in the upper (core) log list. Callable from any thread.
     */
    public void AddGuiLogRecord(String record) {
        AddListRecord(model_gui_log, record);
    }

    /**
     * Shows a line in the lower (network) log list. Callable from any thread.
     */
    public void AddRacksLogRecord(String record) {
        AddListRecord(model_racks_log, record);
    }

    private void AddListRecord(final DefaultListModel<String> model, final String record) {
        // The flag is read on the caller's thread before posting, so a record posted just before
        // Stop lists was pressed still appears, while records arriving after the flag is cleared
        // are discarded for good.
        if (!b_lists_running) return;
        // DefaultListModel notifies the JList when it changes, so the append is deferred to the
        // event dispatch thread; records from one caller keep their order because invokeLater runs
        // tasks in the order they were posted.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                model.addElement(record);
            }
        });
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame("MainForm");
        // Standalone launch: the form's root panel becomes the frame content, and closing the
        // frame exits the JVM.
        frame.setContentPane(new MainForm().panel_main);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Gives embedding code the same root panel that main uses, so the form can be hosted in
     * another frame.
     */
    public JPanel GetContentPane() {
        return panel_main;
    }

    // Builds the component tree: trees on the left, logs on the right, buttons in the bottom row
    private void $$$setupUI$$$() {
        panel_main = new JPanel();
        // Three rows by four columns with 5-pixel gaps; rows 0 and 1 each hold a tree in column 0
        // and a log spanning columns 1 to 3, and row 2 holds the buttons.
        panel_main.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 5, 5, false, false));

        scrollPane_gui_log = new JScrollPane();
        panel_main.add(scrollPane_gui_log,
                new GridConstraints(0, 1, 1, 3, 0, 3, 7, 7, new Dimension(800, 300), new Dimension(800, 300), null));
        list_gui_log = new JList<>();
        list_gui_log.setBackground(new Color(-3342388));
        scrollPane_gui_log.setViewportView(list_gui_log);

        scrollPane_gui_tree = new JScrollPane();
        panel_main.add(scrollPane_gui_tree,
                new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, new Dimension(200, 300), new Dimension(200, 300), null));
        tree_gui = new JTree();
        tree_gui.setBackground(new Color(-52));
        scrollPane_gui_tree.setViewportView(tree_gui);

        button_start = new JButton();
        button_start.setText("Start");
        // Buttons fill row 2 from left to right, one cell each.
        panel_main.add(button_start, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 0, null, null, null));

        button_stop_list = new JButton();
        button_stop_list.setText("Stop lists");
        panel_main.add(button_stop_list, new GridConstraints(2, 1, 1, 1, 0, 1, 3, 0, null, null, null));

        button3 = new JButton();
        button3.setText("Button");
        panel_main.add(button3, new GridConstraints(2, 2, 1, 1, 0, 1, 3, 0, null, null, null));

        button4 = new JButton();
        button4.setText("Button");
        panel_main.add(button4, new GridConstraints(2, 3, 1, 1, 0, 1, 3, 0, null, null, null));

        scrollPane_racks_tree = new JScrollPane();
        panel_main.add(scrollPane_racks_tree,
                new GridConstraints(1, 0, 1, 1, 0, 3, 7, 7, new Dimension(200, 300), new Dimension(200, 300), null));
        tree_racks = new JTree();
        tree_racks.setBackground(new Color(-52));
        scrollPane_racks_tree.setViewportView(tree_racks);

        scrollPane_racks_log = new JScrollPane();
        panel_main.add(scrollPane_racks_log,
                new GridConstraints(1, 1, 1, 3, 0, 3, 7, 7, new Dimension(800, 300), new Dimension(800, 300), null));
        list_racks_log = new JList<>();
        list_racks_log.setBackground(new Color(-3342388));
        scrollPane_racks_log.setViewportView(list_racks_log);
    }

    /**
     * Returns the same root panel as GetContentPane.
     */
    public JComponent $$$getRootComponent$$$() {
        return panel_main;
    }
}
