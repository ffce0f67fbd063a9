/*
 * Builds and runs the desktop window that manages the profiles on a card reached through PC/SC
 * readers. It shows a reader row with a status dot, a tile of chip fields, a profile table with
 * actions for one profile and for the whole card, and a log. Button handlers run on the event
 * thread, where they gather input and confirmations and then pass work to run(). run() queues that
 * work on a single worker thread that calls LpaService, then lists the readers and reads the card
 * again. The worker never changes a component itself: showCard, status, log and showMessage all
 * post their updates through SwingUtilities.invokeLater. The reader chosen in the combo box is the
 * state the two threads share.
 */
package systems.oblazo.jsimmanager.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import systems.oblazo.jsimmanager.lpa.ActivationCodeParser;
import systems.oblazo.jsimmanager.lpa.ChipInfo;
import systems.oblazo.jsimmanager.lpa.ProfileInfo;
import systems.oblazo.theme.AlphaBetaTheme;
import systems.oblazo.theme.HpUI;
import systems.oblazo.theme.Status;

/**
 * The main window: a reader row, the chip tile, the profile table with its actions, and a log.
 *
 * <p>{@link LpaService} calls are synchronous, so they run one at a time on a worker thread; the
 * window is only touched on the event thread.
 */
public final class MainWindow {

    /**
     * Labels of the chip tile, in row order; showCard fills chipValues by index, so its values
     * array must keep exactly this order and length.
     */
    private static final String[] CHIP_FIELDS = {
            "Reader", "ATR", "EID", "Default SM-DP+", "Root SM-DS", "Profile version", "SVN",
            "Firmware", "Resources", "Capabilities" };
    /**
     * Column headers; ProfileModel.getValueAt maps the same indexes 0 to 4 to profile fields, so
     * the two must change together.
     */
    private static final String[] COLUMNS = {"Name", "ICCID / AID", "State", "Class", "Provider"};

    /** Work on the card named by the chosen reader. */
    @FunctionalInterface
    private interface CardJob {
        /**
         * Gets the reader name read on the event thread, so the job never reads the combo box
         * itself; any exception it throws is logged by run().
         */
        void run(String reader) throws Exception;
    }

    /** Work on the selected profile of the chosen reader's card. */
    @FunctionalInterface
    private interface ProfileJob {
        /**
         * Gets the profile that was selected at click time, so a selection that changes later does
         * not affect the running job.
         */
        void run(String reader, ProfileInfo profile) throws Exception;
    }

    private final LpaService lpa = new LpaService();
    /**
     * One thread, so card operations are queued and never overlap on a reader; as a daemon thread
     * it does not keep the JVM running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lpa-worker");
        t.setDaemon(true);
        return t;
    });

    private final JFrame frame = new JFrame("jSIMmanager");
    private final JComboBox<LpaService.ReaderInfo> readers = new JComboBox<>();
    private final StatusDot dot = new StatusDot();
    /**
     * One value label per CHIP_FIELDS entry, filled by index in showCard.
     */
    private final JLabel[] chipValues = new JLabel[CHIP_FIELDS.length];
    private final List<JLabel> chipKeys = new ArrayList<>();
    private final JPanel chipTile = new JPanel(new GridBagLayout());
    private final ProfileModel profiles = new ProfileModel();
    private final JTable table = new JTable(profiles);
    private final JTextArea logArea = new JTextArea(8, 80);
    /**
     * Buttons that act on the selected profile; updateProfileButtons enables them only while a
     * table row is selected.
     */
    private final List<JButton> profileButtons = new ArrayList<>();
    /**
     * Panels whose background applyTheme sets again after each theme change; chipTile gets the
     * tile colour and the others the page colour.
     */
    private final List<JPanel> surfaces = new ArrayList<>();
    /** Set while the reader list is refilled, so that refilling it reads no card. */
    private boolean fillingReaders;

    /** Starts the program: {@code --dark} for the dark theme, light otherwise. */
    public static void main(String[] args) {
        // The theme is set before the window is built on the event thread, so every component is
        // created under the chosen look.
        AlphaBetaTheme.setup(List.of(args).contains("--dark"));
        SwingUtilities.invokeLater(() -> new MainWindow().show());
    }

    private MainWindow() {
        frame.setIconImages(AppIcon.appIcons());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Shows whether each reader holds a card, for example "Reader A  (no card)".
        readers.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof LpaService.ReaderInfo r) {
                    setText(r.name() + (r.cardPresent() ? "  (card)" : "  (no card)"));
                }
                return this;
            }
        });
        // Choosing a reader reads its card, but selection events fired while reload() refills the
        // list are ignored, so refilling does not start a second read.
        readers.addActionListener(e -> {
            if (!fillingReaders) reload();
        });
        JButton refresh = button("Refresh", this::reload);
        // applyTheme runs after the toggle so that the panels and labels pick up the HpUI colours
        // and fonts of the new palette.
        JButton theme = button("Light / dark", () -> {
            AlphaBetaTheme.toggle();
            applyTheme();
        });
        JPanel readerRow = surface(new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6)));
        readerRow.add(new JLabel("Reader"));
        readerRow.add(readers);
        readerRow.add(refresh);
        readerRow.add(dot);
        readerRow.add(theme);

        // Builds a two-column grid, key then value, with one row per chip field.
        for (int i = 0; i < CHIP_FIELDS.length; i++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = i;
            c.anchor = GridBagConstraints.NORTHWEST;
            // The last row takes the spare height, so the fields sit at the top of the tile.
            c.weighty = i == CHIP_FIELDS.length - 1 ? 1 : 0;
            c.insets = new Insets(3, 10, 3, 10);
            JLabel key = new JLabel(CHIP_FIELDS[i]);
            chipKeys.add(key);
            chipTile.add(key, c);
            // The same constraints object is reused after the key is added, and GridBagLayout
            // keeps its own copy, so gridx and weightx set here only apply to the value label,
            // which takes the spare width.
            c.gridx = 1;
            c.weightx = 1;
            chipValues[i] = new JLabel("");
            chipTile.add(chipValues[i], c);
        }
        surfaces.add(chipTile);

        // Single selection keeps selectedProfile to one row, and the listener switches the profile
        // buttons on and off as rows are picked.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> updateProfileButtons());
        JPanel profileActions = surface(new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4)));
        // The title function names the operation for the log, for example "Enable Op: done.".
        profileActions.add(profileButton("Enable", p -> "Enable " + p.displayName(),
                (reader, p) -> lpa.enable(reader, p.identifier())));
        profileActions.add(profileButton("Disable", p -> "Disable " + p.displayName(),
                (reader, p) -> lpa.disable(reader, p.identifier())));
        // These buttons open a dialog before running, so they are built with button() and added to
        // profileButtons by hand.
        JButton delete = button("Delete…", this::deleteSelected);
        profileButtons.add(delete);
        profileActions.add(delete);
        JButton nickname = button("Nickname…", this::nicknameSelected);
        profileButtons.add(nickname);
        profileActions.add(nickname);
        // No row is selected yet, so this disables every profile button at start.
        updateProfileButtons();

        JPanel cardActions = surface(new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4)));
        cardActions.add(button("Download…", this::download));
        // The log callback lets LpaService report progress while it runs on the worker; log is
        // safe to call from that thread.
        cardActions.add(button("Notifications", () -> run("Notifications", reader -> lpa.notifications(reader, this::log))));
        cardActions.add(button("Delete all…", this::deleteAll));

        JPanel profilePane = surface(new JPanel(new BorderLayout()));
        profilePane.add(profileActions, BorderLayout.NORTH);
        profilePane.add(new JScrollPane(table), BorderLayout.CENTER);
        profilePane.add(cardActions, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chipTile, profilePane);
        // The chip tile gets 40 percent of any extra width when the window is resized.
        split.setResizeWeight(0.4);
        // The chip values are blank until the first read, so the tile's width is set here.
        split.setDividerLocation(520);
        logArea.setEditable(false);
        JPanel root = surface(new JPanel(new BorderLayout(8, 8)));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        root.add(readerRow, BorderLayout.NORTH);
        root.add(split, BorderLayout.CENTER);
        root.add(new JScrollPane(logArea), BorderLayout.SOUTH);
        frame.setContentPane(root);
        applyTheme();
    }

    private void show() {
        // show is called through invokeLater in main, so the frame is sized and shown on the event
        // thread.
        frame.setSize(1240, 700);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // At start the first reader that holds a card is read.
        worker.execute(() -> reload(null, true, false));
    }

    // ---- card work, on the worker thread ---------------------------------------------------

    /** Lists the readers again and reads the chosen one. */
    private void reload() {
        // The selected reader is read here on the event thread, then passed to the worker.
        String chosen = chosenReader();
        worker.execute(() -> reload(chosen, false, false));
    }

    /**
     * Lists the readers and reads {@code wanted} (or, with {@code firstWithCard}, the first
     * reader holding a card). After a failed operation the status dot stays on ALARM.
     */
    private void reload(String wanted, boolean firstWithCard, boolean failed) {
        // Runs on the worker: it lists the readers, then picks one in the order: the first
        // matching entry, else the first reader, else null. For example, with A (no card) and B
        // (card), firstWithCard picks B, and wanted "C" when C is gone picks A.
        List<LpaService.ReaderInfo> list = lpa.listReaders();
        LpaService.ReaderInfo chosen = list.stream()
                .filter(r -> firstWithCard ? r.cardPresent() : r.name().equals(wanted))
                .findFirst().orElse(list.isEmpty() ? null : list.get(0));
        // fillingReaders is set and cleared within the same event-thread task, so the action
        // events fired by removeAllItems, addItem and setSelectedItem all find it true.
        SwingUtilities.invokeLater(() -> {
            fillingReaders = true;
            readers.removeAllItems();
            list.forEach(readers::addItem);
            readers.setSelectedItem(chosen);
            fillingReaders = false;
        });
        // Without a card the tile and table are cleared. The dot shows WARNING, or ALARM when the
        // operation that called this reload had failed.
        if (chosen == null || !chosen.cardPresent()) {
            log(chosen == null ? "No PC/SC readers found." : "No card in " + chosen.name() + ".");
            showCard(null);
            status(failed ? Status.ALARM : Status.WARNING);
            return;
        }
        // If the read fails, showCard is not called, so the last values shown stay on screen while
        // the dot turns ALARM.
        try {
            LpaService.CardInfo info = lpa.snapshot(chosen.name());
            showCard(info);
            log("Read " + info.profiles().size() + " profile(s) from " + info.readerName() + ".");
            status(failed ? Status.ALARM : Status.NORMAL);
        } catch (Exception e) {
            log("Reading the card failed: " + message(e));
            status(Status.ALARM);
        }
    }

    /** Runs {@code job} on the chosen reader, logs its outcome, then reads the card again. */
    private void run(String title, CardJob job) {
        // With no reader chosen nothing is queued, and the card is not read again.
        String reader = chosenReader();
        if (reader == null) {
            log("No reader chosen.");
            return;
        }
        // The log lines, the job and the reload run one after another on the worker, so the log
        // always shows the outcome before the new read.
        worker.execute(() -> {
            log(title + "…");
            boolean failed = false;
            try {
                job.run(reader);
                log(title + ": done.");
            } catch (Exception e) {
                failed = true;
                log(title + " failed: " + message(e));
            }
            // The card is read again whether the job worked or not; passing failed keeps the dot
            // on ALARM even if the read itself succeeds.
            reload(reader, false, failed);
        });
    }

    // ---- actions, on the event thread ------------------------------------------------------

    private JButton profileButton(String text, Function<ProfileInfo, String> title,
                                  ProfileJob job) {
        // A click with no selected row does nothing; the profile is captured here, before the job
        // is queued.
        JButton b = button(text, () -> {
            ProfileInfo p = selectedProfile();
            if (p != null) run(title.apply(p), reader -> job.run(reader, p));
        });
        profileButtons.add(b);
        return b;
    }

    private void deleteSelected() {
        ProfileInfo p = selectedProfile();
        // Nothing runs unless the user answers Yes to the warning.
        if (p == null || !confirm("Delete profile \"" + p.displayName() + "\" (" + p.identifier() + ")?\n"
                + "It cannot be downloaded again without a new activation code.")) {
            return;
        }
        // The profile's enabled state is passed to delete along with its identifier.
        run("Delete " + p.displayName(), reader -> lpa.delete(reader, p.identifier(), p.isEnabled()));
    }

    private void nicknameSelected() {
        ProfileInfo p = selectedProfile();
        if (p == null) return;
        // The dialog starts with the current nickname. Cancel returns null and nothing runs. Any
        // other answer, even an empty one, is trimmed and sent keyed by the profile's ICCID.
        String nick = (String) JOptionPane.showInputDialog(frame, "Nickname for " + p.identifier() + ":",
                "Nickname", JOptionPane.PLAIN_MESSAGE, null, null, p.profileNickname());
        if (nick != null) {
            run("Set nickname of " + p.identifier(), reader -> lpa.setNickname(reader, p.iccid(), nick.trim()));
        }
    }

    private void download() {
        JTextField activation = new JTextField(36);
        JTextField code = new JTextField(12);
        JTextField imei = new JTextField(16);
        JCheckBox enable = new JCheckBox("Enable after download");
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.add(new JLabel("Activation code (LPA:1$SM-DP+$matching-id)"));
        form.add(activation);
        form.add(new JLabel("Confirmation code (if the operator gave one)"));
        form.add(code);
        form.add(new JLabel("IMEI (optional)"));
        form.add(imei);
        form.add(enable);
        // Any answer other than OK, including closing the dialog, ends the download before any
        // card work.
        if (JOptionPane.showConfirmDialog(frame, form, "Download profile", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The activation code is parsed here only as a check, with the result discarded. A bad
            // code is reported in the log and in a dialog, and nothing is queued; the raw text is
            // what lpa.download gets.
            ActivationCodeParser.parse(activation.getText());
        } catch (IllegalArgumentException e) {
            log("Download: " + e.getMessage());
            JOptionPane.showMessageDialog(frame, e.getMessage(), "Download", JOptionPane.ERROR_MESSAGE);
            return;
        }
        run("Download", reader -> {
            LpaService.DownloadResult r = lpa.download(reader, activation.getText(), code.getText(),
                    imei.getText(), enable.isSelected(), this::log);
            // The result dialog is posted back to the event thread by showMessage.
            showMessage("Download", r.message());
        });
    }

    private void deleteAll() {
        // Asks for confirmation before queuing any work.
        if (!confirm("Delete EVERY profile on this card?\nThey cannot be downloaded again without new activation codes.")) {
            return;
        }
        run("Delete all", reader -> {
            LpaService.DeleteAllResult r = lpa.deleteAll(reader, this::log);
            // Builds a summary such as "Deleted 2 of 3", then one line per failure.
            StringBuilder text = new StringBuilder("Deleted " + r.deleted() + " of " + r.total());
            r.failures().forEach(f -> text.append("\n").append(f));
            showMessage("Delete all", text.toString());
        });
    }

    // ---- view updates ----------------------------------------------------------------------

    private void showCard(LpaService.CardInfo info) {
        // A null info clears the view: the reader and ATR are blank, the chip fields come from
        // ChipInfo.empty(), the resource line is blanked, and the table is emptied.
        SwingUtilities.invokeLater(() -> {
            ChipInfo chip = info == null ? ChipInfo.empty() : info.chip();
            // The order of these values is the row order of CHIP_FIELDS.
            String[] values = {
                    info == null ? "" : info.readerName(), info == null ? "" : info.atr(), chip.eid(),
                    chip.defaultDpAddress(), chip.rootDsAddress(), chip.profileVersion(), chip.svn(),
                    chip.firmwareVersion(), info == null ? "" : chip.resourceSummary(), chip.capabilitySummary() };
            for (int i = 0; i < values.length; i++) chipValues[i].setText(values[i]);
            profiles.set(info == null ? List.of() : info.profiles());
        });
    }

    private void status(Status s) {
        // The dot is changed on the event thread and repainted so the new colour shows.
        SwingUtilities.invokeLater(() -> {
            dot.status = s;
            dot.repaint();
        });
    }

    /** Appends a line to the log area; callable from any thread. */
    private void log(String line) {
        SwingUtilities.invokeLater(() -> logArea.append(line + "\n"));
    }

    private void showMessage(String title, String text) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, text, title,
                JOptionPane.INFORMATION_MESSAGE));
    }

    private boolean confirm(String text) {
        // Returns true only for Yes; No or closing the dialog counts as a refusal.
        return JOptionPane.showConfirmDialog(frame, text, "Confirm", JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    private void updateProfileButtons() {
        boolean any = table.getSelectedRow() >= 0;
        profileButtons.forEach(b -> b.setEnabled(any));
    }

    /** The window's own colours and fonts, from the HpUI tokens of the current palette. */
    private void applyTheme() {
        // Called at start and after each theme toggle; it sets colours and fonts again from the
        // current HpUI values.
        for (JPanel p : surfaces) p.setBackground(p == chipTile ? HpUI.HP_TILE : HpUI.HP_BG);
        chipTile.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(HpUI.HP_BORDER), BorderFactory.createEmptyBorder(8, 4, 8, 4)));
        for (JLabel k : chipKeys) {
            k.setForeground(HpUI.HP_TEXT_SECONDARY);
            k.setFont(HpUI.font(Font.PLAIN, 13f));
        }
        for (JLabel v : chipValues) {
            v.setForeground(HpUI.HP_TEXT);
            v.setFont(HpUI.font(Font.BOLD, 13f));
        }
        logArea.setFont(HpUI.font(Font.PLAIN, 12f));
        frame.repaint();
    }

    // ---- helpers ---------------------------------------------------------------------------

    private String chosenReader() {
        Object item = readers.getSelectedItem();
        // Null when the list is empty or nothing is selected.
        return item instanceof LpaService.ReaderInfo r ? r.name() : null;
    }

    private ProfileInfo selectedProfile() {
        int row = table.getSelectedRow();
        // Maps the view row to the model row, so the right profile is returned even if the table
        // view is sorted.
        return row < 0 ? null : profiles.rows.get(table.convertRowIndexToModel(row));
    }

    /**
     * Registers the panel for theming and returns it, so that it can wrap a panel where it is
     * created.
     */
    private JPanel surface(JPanel panel) {
        surfaces.add(panel);
        return panel;
    }

    private static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    private static String message(Exception e) {
        // Some exceptions have no message; toString then gives at least the exception class.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** The reader row's status dot, painted with the palette current at paint time. */
    private static final class StatusDot extends JComponent {
        /**
         * Starts on WARNING until the first read sets it.
         */
        Status status = Status.WARNING;

        StatusDot() {
            setPreferredSize(new Dimension(18, 18));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics, so the antialiasing hint does not reach other
            // painting; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A 12-pixel lamp centred in the component, drawn with the palette current at paint
            // time.
            HpUI.paintStatusLed(g2, getWidth() / 2f, getHeight() / 2f, 12f, status);
            g2.dispose();
        }
    }

    /** The profile table: display name, identifier, state, class and provider. */
    private static final class ProfileModel extends AbstractTableModel {
        /**
         * Empty until the first card read; set replaces the whole list.
         */
        private List<ProfileInfo> rows = List.of();

        void set(List<ProfileInfo> list) {
            rows = list;
            // Makes the table query the row count and every cell again.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            ProfileInfo p = rows.get(row);
            return switch (column) {
                case 0 -> p.displayName();
                case 1 -> p.identifier();
                case 2 -> p.stateLabel();
                case 3 -> p.profileClass();
                // Column 4, the last, is the provider.
                default -> p.serviceProviderName();
            };
        }
    }
}
