package unnamed;

import javax.swing.JFrame;

/**
 * The core's main window: hosts MainForm and owns the journal. Every class logs through it, from
 * many threads.
 */
public class MainDialog extends JFrame {

    public Journal journal;
    MainForm form;

    public MainDialog()
    {
        super("Monitoring core");
        form = new MainForm();
        setContentPane(form.GetContentPane());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();

        journal = new Journal(this);
    }

    // a line for the upper list of the window and the core journal
    public void AddLogRecord(String str)
    {
        form.AddGuiLogRecord(str);
        journal.AddCoreJournalRecord(str);
    }

    // a network event (rack, card, alarm) for the network journal and the lower list of the window
    public void AddNetworkRecord(String str)
    {
        journal.AddNetworkJournalRecord(str);
        form.AddRacksLogRecord(str);
    }
}
