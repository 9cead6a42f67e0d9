package link;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helpers: tokens in the working folder, local file trees, images read with bsdtar, and the
 * answer to a window's message dialog.
 */
public class Fixtures {

    /** Unplugs any token at letter and plugs in a new one. */
    public static void plugNew(char letter) throws IOException {
        for (String name : new String[]{letter + ".token", letter + ".removed", letter + ":", (char) (letter + 1) + ":"})
            delete(Path.of(name));
        Files.createDirectory(Path.of(letter + ".token"));
    }

    public static void delete(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS))
            return;
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
            try (Stream<Path> s = Files.list(p)) {
                for (Path c : s.toList())
                    delete(c);
            }
        Files.delete(p);
    }

    /** A new folder holding each relative path, with the path itself as the file's text. */
    public static File tree(String name, String... files) throws IOException {
        Path root = Path.of(name).toAbsolutePath();
        delete(root);
        Files.createDirectories(root);
        for (String f : files) {
            Files.createDirectories(root.resolve(f).getParent());
            Files.writeString(root.resolve(f), f);
        }
        return root.toFile();
    }

    /** Relative paths of the files and folders under dir. */
    public static Set<String> names(File dir) throws IOException {
        Set<String> set = new TreeSet<>();
        Path root = dir.toPath().toRealPath();
        try (Stream<Path> s = Files.walk(root)) {
            s.filter(p -> !p.equals(root)).forEach(p -> set.add(root.relativize(p).toString()));
        }
        return set;
    }

    /** An ISO image of dir, made with bsdtar. */
    public static File image(File dir, String name) throws Exception {
        File iso = new File(name).getAbsoluteFile();
        bsdtar("-cf", iso.getPath(), "--format", "iso9660", "-C", dir.getPath(), ".");
        return iso;
    }

    /** The files and folders of an image, listed by bsdtar. */
    public static Set<String> entries(File iso) throws Exception {
        Set<String> set = new TreeSet<>();
        for (String l : bsdtar("-tf", iso.getPath()).split("\n"))
            if (!l.isEmpty() && !l.equals("."))
                set.add(l.replaceFirst("^\\./", "").replaceFirst("/$", ""));
        return set;
    }

    private static String bsdtar(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "bsdtar";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("bsdtar failed");
        return out;
    }

    /** Clicks the button once enabled, as a user does, and returns the message of the dialog it shows. */
    public static String click(JButton button) throws Exception {
        for (int i = 0; i < 100 && !button.isEnabled(); i++)
            Thread.sleep(50);
        SwingUtilities.invokeLater(button::doClick);
        return answer();
    }

    /** Sets the field's text as if typed, so its key listener runs. */
    public static void type(JTextField field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
        });
    }

    /** Waits for a message dialog, answers it and returns its message. */
    public static String answer() throws Exception {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w) : null;
                if (pane != null) {
                    String message = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    private static JOptionPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane)
                return (JOptionPane) child;
            JOptionPane p = child instanceof Container ? find((Container) child) : null;
            if (p != null)
                return p;
        }
        return null;
    }
}
